/*
 * Deletes a playlist along with its channels, categories, history and hidden entries, and if it
 * was active, enables and activates another remaining playlist.
 */
package com.custom.iptvplayer.data.repository

import com.custom.iptvplayer.data.model.Playlist

// ── Delete & Switch ────────────────────────────────────────────────────────────

suspend fun PlaylistRepository.deleteAndSwitch(playlist: Playlist) {
    // Prefers the stored active flag; the passed object's flag is used only when no row exists.
    val wasActive = db.playlistDao().getById(playlist.id)?.isActive ?: playlist.isActive
    db.channelDao().clearForPlaylist(playlist.id)
    db.channelDao().clearCategoriesForPlaylist(playlist.id)
    db.historyDao().clear(playlist.id)
    db.channelDao().clearHiddenForPlaylist(playlist.id)
    db.playlistDao().deleteById(playlist.id)
    if (wasActive) {
        val remaining = db.playlistDao().getAll()
        // An enabled playlist is preferred, else any remaining one; with none left, nothing
        // becomes active.
        val next = remaining.firstOrNull { it.isEnabled } ?: remaining.firstOrNull() ?: return
        // Enable the next playlist and make it the active one
        db.playlistDao().setEnabled(next.id, true)
        db.playlistDao().switchTo(next.id)
    }
}
