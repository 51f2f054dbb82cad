/*
 * Starts a refresh of one playlist through state.work, passing a progress label that includes the
 * playlist's name.
 */
package com.custom.iptvplayer.desktop.ui

import com.custom.iptvplayer.data.model.Playlist
import com.custom.iptvplayer.desktop.AppState
import com.custom.iptvplayer.util.trf

internal class UpdatePlaylistAction(private val state: AppState, private val p: Playlist) : () -> Unit {
    override fun invoke() {
        state.work(trf("Updating {0}…", p.name)) { state.playlists.refreshPlaylist(p) }
    }
}
