/*
 * Per-index callback that replaces an active playlist at index in database.playlists with an
 * inactive copy, leaving inactive ones untouched.
 */
package com.custom.iptvplayer.data.local

import com.custom.iptvplayer.data.model.Playlist

internal class ActivePlaylistDeactivator(val database: AppDatabase) : (Int, Playlist) -> Unit {
    override fun invoke(index: Int, p: Playlist) {
        if (p.isActive) database.playlists[index] = p.copy(isActive = false)
    }
}
