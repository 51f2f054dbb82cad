/*
 * Reads the database's history map, keeps entries of playlistId, and returns the 100 most recently
 * updated, newest first.
 */
package com.custom.iptvplayer.data.local

import com.custom.iptvplayer.data.model.WatchHistory

internal class PlaylistHistoryProvider(val database: AppDatabase, val playlistId: Long) :
    () -> List<WatchHistory> {
    override fun invoke(): List<WatchHistory> =
        database.history.values
            .filter { it.playlistId == playlistId }
            .sortedByDescending { it.updatedAt }
            .take(100)
}
