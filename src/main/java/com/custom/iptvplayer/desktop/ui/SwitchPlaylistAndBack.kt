/*
 * Makes the given playlist current, then navigates back, so the switch happens before the screen
 * is left.
 */
package com.custom.iptvplayer.desktop.ui

import com.custom.iptvplayer.data.model.Playlist
import com.custom.iptvplayer.desktop.AppState

internal class SwitchPlaylistAndBack(private val state: AppState, private val p: Playlist) : () -> Unit {
    override fun invoke() {
        state.switchPlaylist(p); state.back()
    }
}
