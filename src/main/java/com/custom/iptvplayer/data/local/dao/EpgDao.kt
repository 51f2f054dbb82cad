/*
 * Room access to stored programme guide rows, covering per-channel lookups, time-window reads,
 * bulk insert and purges. Each Flow re-emits whenever epg_programs changes, but the nowMillis or
 * window it was opened with stays fixed, so callers must re-subscribe to move time forward.
 * observeNext relies on SQLite taking bare columns from the row holding MIN(startTimeMillis), so
 * each channel's row is its earliest upcoming programme.
 */
package com.custom.iptvplayer.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.custom.iptvplayer.data.model.EpgProgram

import kotlinx.coroutines.flow.Flow

@Dao
interface EpgDao {
    /**
     * Start is inclusive and end exclusive, as in observeCurrent, so at a boundary instant (one
     * ends at 1000, next starts at 1000, now 1000) only the one now airing matches.
     */
    @Query("SELECT * FROM epg_programs WHERE epgChannelId = :channelId AND startTimeMillis <= :nowMillis AND endTimeMillis > :nowMillis LIMIT 1")
    suspend fun getCurrentProgram(channelId: String, nowMillis: Long): EpgProgram?

    @Query("SELECT * FROM epg_programs WHERE epgChannelId = :channelId AND endTimeMillis >= :fromMillis ORDER BY startTimeMillis LIMIT :limit")
    fun observeUpcoming(channelId: String, fromMillis: Long, limit: Int): Flow<List<EpgProgram>>

    /** Every programme airing at [nowMillis], across all channels. */
    @Query("SELECT * FROM epg_programs WHERE startTimeMillis <= :nowMillis AND endTimeMillis > :nowMillis")
    fun observeCurrent(nowMillis: Long): Flow<List<EpgProgram>>

    /** One row per channel = its NEXT programme (earliest start). */
    @Query("SELECT id, epgChannelId, title, description, MIN(startTimeMillis) AS startTimeMillis, endTimeMillis FROM epg_programs WHERE startTimeMillis >= :nowMillis GROUP BY epgChannelId")
    fun observeNext(nowMillis: Long): Flow<List<EpgProgram>>

    /** Every programme airing during the window [fromMillis, toMillis), ordered by start. */
    @Query("SELECT * FROM epg_programs WHERE endTimeMillis > :fromMillis AND startTimeMillis < :toMillis ORDER BY startTimeMillis")
    fun observeWindow(fromMillis: Long, toMillis: Long): Flow<List<EpgProgram>>

    /** Programmes of the given channels overlapping [fromMillis, toMillis]. */
    @Query("SELECT * FROM epg_programs WHERE epgChannelId IN (:channelIds) AND endTimeMillis >= :fromMillis AND startTimeMillis <= :toMillis")
    fun observeForChannelsInWindow(channelIds: List<String>, fromMillis: Long, toMillis: Long): Flow<List<EpgProgram>>

    /**
     * Counts programmes not yet finished; zero when the table is empty or every programme has
     * ended.
     */
    @Query("SELECT COUNT(*) FROM epg_programs WHERE endTimeMillis > :nowMillis")
    suspend fun countFuture(nowMillis: Long): Int

    /**
     * A row whose primary key or unique index already exists is replaced rather than making the
     * insert fail.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(programs: List<EpgProgram>)

    /**
     * Strict comparison: a programme ending exactly at beforeMillis is kept.
     */
    @Query("DELETE FROM epg_programs WHERE endTimeMillis < :beforeMillis")
    suspend fun purgeOld(beforeMillis: Long)

    @Query("DELETE FROM epg_programs")
    suspend fun clearAll()
}
