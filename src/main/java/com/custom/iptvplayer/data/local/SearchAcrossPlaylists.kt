/*
 * Searches visible channels in several playlists at once, matching names while ignoring case, and
 * returns at most 900 results.
 */
package com.custom.iptvplayer.data.local

import com.custom.iptvplayer.data.model.Channel

internal class SearchAcrossPlaylists(
    private val database: AppDatabase,
    private val playlistIds: List<Long>,
    private val query: String,
) : () -> List<Channel> {
    /**
     * Duplicate ids collapse in the set. Results are ordered by content type name, then by
     * lowercase name, before the cap, so the cap drops names late in that order.
     */
    override fun invoke() =
        playlistIds.toSet().let { ids ->
            database.channels.asSequence().filter {
                it.playlistId in ids &&
                    it.name.contains(query, true) &&
                    database.visible(it)
            }.sortedWith(compareBy({ it.contentType.name }, { it.name.lowercase() })).take(900)
                .toList()
        }
}
