/*
 * Implements the playlist DAO over the in-memory list held by AppDatabase, and guards every read
 * and write with db.lock. Observers come from db.watch, given a query lambda, and every write
 * calls db.changed after the lock is released. Most single-row updates go through edit, which
 * scans every index and rewrites only the row whose id matches, using copy.
 */
package com.custom.iptvplayer.data.local

import com.custom.iptvplayer.data.local.dao.PlaylistDao
import com.custom.iptvplayer.data.model.Playlist
import kotlinx.coroutines.flow.Flow

class PlaylistDaoImpl(private val db: AppDatabase) : PlaylistDao {
    /**
     * Lists come newest first, sorted by descending id.
     */
    override fun observeAll(): Flow<List<Playlist>> = db.watch { db.playlists.sortedByDescending { it.id } }
    override suspend fun getAll(): List<Playlist> = synchronized(db.lock) { db.playlists.sortedByDescending { it.id } }
    override fun observeEnabled(): Flow<List<Playlist>> = db.watch { db.playlists.filter { it.isEnabled }.sortedByDescending { it.id } }
    override suspend fun setEnabled(id: Long, on: Boolean) {
        edit { index, value -> value.takeIf { it.id == id }?.let { db.playlists[index] = it.copy(isEnabled = on) } }
    }
    /**
     * If several rows are flagged active, the first one in list order wins.
     */
    override fun observeActive(): Flow<Playlist?> = db.watch { db.playlists.firstOrNull { it.isActive } }
    override suspend fun getById(id: Long): Playlist? = synchronized(db.lock) { db.playlists.firstOrNull { it.id == id } }
    override suspend fun insert(playlist: Playlist): Long {
        val id = synchronized(db.lock) {
            // An id above zero is kept, and otherwise the counter supplies one and advances.
            // Example: with the counter at 5, a given id 9 moves the counter to 10, while id 0
            // takes 5 and leaves 6.
            val next = if (playlist.id > 0) playlist.id else db.nextPlaylistId++
            if (next >= db.nextPlaylistId) db.nextPlaylistId = next + 1
            // Removing any row with the same id first makes insert replace that row instead of
            // duplicating it.
            db.playlists.removeAll { it.id == next }
            db.playlists += playlist.copy(id = next)
            next
        }
        db.change(); return id
    }
    override suspend fun update(playlist: Playlist) { edit { index, value -> value.takeIf { it.id == playlist.id }?.let { db.playlists[index] = playlist } } }
    override suspend fun delete(playlist: Playlist) = deleteById(playlist.id)
    /**
     * A missing id removes nothing but still calls changed.
     */
    override suspend fun deleteById(id: Long) { synchronized(db.lock) { db.playlists.removeAll { it.id == id } }; db.change() }
    /**
     * Resets isActive on every row, with no id filter.
     */
    override suspend fun clearActive() = edit { index, value -> db.playlists[index] = value.copy(isActive = false) }
    override suspend fun setActive(id: Long) { edit { index, value -> value.takeIf { it.id == id }?.let { db.playlists[index] = it.copy(isActive = true) } } }
    /**
     * Running clearActive and then setActive inside db.transaction leaves the given id as the only
     * active row, and an unknown id leaves no row active.
     */
    override suspend fun switchTo(id: Long) { db.transaction { clearActive(); setActive(id) } }
    override suspend fun setAccountInfo(id: Long, expiresAt: Long?, maxConnections: Int) {
        edit { index, value -> value.takeIf { it.id == id }?.let { db.playlists[index] = it.copy(expiresAt = expiresAt, maxConnections = maxConnections) } }
    }
    // Applies f to every playlist under the lock, then notifies observers.
    private fun edit(f: (Int, Playlist) -> Unit) { synchronized(db.lock) { for (index in 0 until db.playlists.size) f(index, db.playlists[index]) }; db.change() }
}
