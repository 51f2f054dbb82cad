/*
 * Collects history entries belonging to any of playlistIds and returns at most 100, newest
 * updatedAt first; an empty list yields nothing.
 */
package com.custom.iptvplayer.data.local

import com.custom.iptvplayer.data.model.WatchHistory

internal class PlaylistsHistoryProvider(val database: AppDatabase, val playlistIds: List<Long>) :
    () -> List<WatchHistory> {
    override fun invoke(): List<WatchHistory> =
        database.history.values
            .filter { it.playlistId in playlistIds }
            .sortedByDescending { it.updatedAt }
            .take(100)
}
