/*
 * Predicate matching only the playlist whose id equals the given id.
 */
package com.custom.iptvplayer.data.local

import com.custom.iptvplayer.data.model.Playlist

internal class PlaylistWithId(val id: Long) : (Playlist) -> Boolean {
    override fun invoke(entry: Playlist): Boolean = entry.id == id
}
