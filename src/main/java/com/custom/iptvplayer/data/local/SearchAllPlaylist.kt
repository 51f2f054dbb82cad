/*
 * Searches one playlist's visible channels of every content type by name, ignoring case, and
 * returns at most 600.
 */
package com.custom.iptvplayer.data.local

import com.custom.iptvplayer.data.model.Channel

internal class SearchAllPlaylist(
    private val database: AppDatabase,
    private val playlistId: Long,
    private val query: String,
) : () -> List<Channel> {
    /**
     * Results are grouped by content type name, then sorted by lowercase name. The cap of 600
     * applies only after sorting.
     */
    override fun invoke() = database.channels.asSequence().filter {
        it.playlistId == playlistId && it.name.contains(
            query,
            true
        ) && database.visible(
            it
        )
    }.sortedWith(compareBy({ it.contentType.name }, { it.name.lowercase() })).take(600).toList()
}
