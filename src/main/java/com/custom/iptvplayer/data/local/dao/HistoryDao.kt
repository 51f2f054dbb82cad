/*
 * Room access to per-playlist watch history keyed by stream URL. The observe queries return the
 * 100 rows with the newest updatedAt, so an upsert carrying a later updatedAt moves an entry to
 * the top, and older rows drop out of view without being deleted.
 */
package com.custom.iptvplayer.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.custom.iptvplayer.data.model.WatchHistory

import kotlinx.coroutines.flow.Flow

@Dao
interface HistoryDao {
    @Query("SELECT * FROM watch_history WHERE playlistId = :playlistId ORDER BY updatedAt DESC LIMIT 100")
    fun observe(playlistId: Long): Flow<List<WatchHistory>>

    /** Recents across all given playlists, newest-watched first (same 100 cap). */
    @Query("SELECT * FROM watch_history WHERE playlistId IN (:playlistIds) ORDER BY updatedAt DESC LIMIT 100")
    fun observeFor(playlistIds: List<Long>): Flow<List<WatchHistory>>

    /**
     * Returns null when no row has this URL.
     */
    @Query("SELECT * FROM watch_history WHERE streamUrl = :url")
    suspend fun get(url: String): WatchHistory?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: WatchHistory)

    /**
     * Matches on URL only, so it removes the entry whatever playlist it belongs to.
     */
    @Query("DELETE FROM watch_history WHERE streamUrl = :url")
    suspend fun delete(url: String)

    /**
     * Removes only this playlist's history, leaving other playlists untouched.
     */
    @Query("DELETE FROM watch_history WHERE playlistId = :playlistId")
    suspend fun clear(playlistId: Long)

    /** Clears watch history of all given playlists. */
    @Query("DELETE FROM watch_history WHERE playlistId IN (:playlistIds)")
    suspend fun clearFor(playlistIds: List<Long>)
}
