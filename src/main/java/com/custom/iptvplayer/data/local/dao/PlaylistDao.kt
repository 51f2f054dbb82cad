/*
 * Room access to the playlists table: reactive and snapshot lists with the highest id first, the
 * enabled flag, account metadata, and a single active playlist maintained by switchTo. Observers
 * of observeActive see the switch as one change because both updates commit together.
 */
package com.custom.iptvplayer.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

import com.custom.iptvplayer.data.model.Playlist

import kotlinx.coroutines.flow.Flow

@Dao
interface PlaylistDao {
    @Query("SELECT * FROM playlists ORDER BY id DESC")
    fun observeAll(): Flow<List<Playlist>>

    /** Snapshot read of all playlists. */
    @Query("SELECT * FROM playlists ORDER BY id DESC")
    suspend fun getAll(): List<Playlist>

    @Query("SELECT * FROM playlists WHERE isEnabled = 1 ORDER BY id DESC")
    fun observeEnabled(): Flow<List<Playlist>>

    /**
     * Room stores the Boolean as 1 or 0, matching the isEnabled = 1 filter used by observeEnabled;
     * an unknown id updates nothing.
     */
    @Query("UPDATE playlists SET isEnabled = :on WHERE id = :id")
    suspend fun setEnabled(id: Long, on: Boolean)

    /**
     * Emits null when no playlist is flagged active.
     */
    @Query("SELECT * FROM playlists WHERE isActive = 1 LIMIT 1")
    fun observeActive(): Flow<Playlist?>

    /**
     * Returns null when the id is absent.
     */
    @Query("SELECT * FROM playlists WHERE id = :id")
    suspend fun getById(id: Long): Playlist?

    @Insert
    suspend fun insert(playlist: Playlist): Long

    /**
     * Matches the row by primary key; no row with that key means no change.
     */
    @Update
    suspend fun update(playlist: Playlist)

    @Delete
    suspend fun delete(playlist: Playlist)

    /** Delete by id. */
    @Query("DELETE FROM playlists WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("UPDATE playlists SET isActive = 0")
    suspend fun clearActive()

    @Query("UPDATE playlists SET isActive = 1 WHERE id = :id")
    suspend fun setActive(id: Long)

    /**
     * Runs both updates in one transaction so readers never see the in-between state with nothing
     * active.
     */
    @Transaction
    suspend fun switchTo(id: Long) {
        // Clearing first ensures the previously active playlist loses its flag; with an unknown id
        // every playlist ends up inactive.
        clearActive()
        setActive(id)
    }

    /** Persist account metadata (expiry + connection cap). */
    @Query("UPDATE playlists SET expiresAt = :expiresAt, maxConnections = :maxConnections WHERE id = :id")
    suspend fun setAccountInfo(id: Long, expiresAt: Long?, maxConnections: Int)
}
