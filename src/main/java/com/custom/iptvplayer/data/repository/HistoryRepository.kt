/*
 * Passes every watch-history read and write unchanged to the database's history DAO. The observe
 * methods return flows, and the other methods are suspend calls that must run in a coroutine.
 */
package com.custom.iptvplayer.data.repository

import com.custom.iptvplayer.data.local.AppDatabase
import com.custom.iptvplayer.data.model.WatchHistory
import kotlinx.coroutines.flow.Flow

class HistoryRepository(private val db: AppDatabase) {
    fun observe(playlistId: Long): Flow<List<WatchHistory>> = db.historyDao().observe(playlistId)
    /** All history for the given playlists. */
    fun observeFor(playlistIds: List<Long>): Flow<List<WatchHistory>> = db.historyDao().observeFor(playlistIds)
    suspend fun clearFor(playlistIds: List<Long>) = db.historyDao().clearFor(playlistIds)
    /**
     * Single entries are looked up and deleted by URL, while the clear methods remove history by
     * playlist.
     */
    suspend fun get(url: String): WatchHistory? = db.historyDao().get(url)
    suspend fun upsert(item: WatchHistory) = db.historyDao().upsert(item)
    suspend fun delete(url: String) = db.historyDao().delete(url)
    suspend fun clear(playlistId: Long) = db.historyDao().clear(playlistId)
}
