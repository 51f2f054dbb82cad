/*
 * Searches one playlist's visible channels of a single content type by name and returns the
 * matches alphabetically.
 */
package com.custom.iptvplayer.data.local

import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.ContentType

internal class ChannelSearch(
    private val database: AppDatabase,
    private val playlistId: Long,
    private val type: ContentType,
    private val query: String,
) : () -> List<Channel> {
    /**
     * The match ignores case, so an empty query returns every visible channel. Sorting by
     * lowercase name keeps upper and lower case names interleaved rather than split.
     */
    override fun invoke() = database.channels.filter {
        it.playlistId == playlistId && it.contentType == type && it.name.contains(query, true) && database.visible(
            it
        )
    }.sortedBy { it.name.lowercase() }
}
