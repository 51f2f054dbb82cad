/*
 * Lists every destination the desktop UI can show as a closed set of values, and screens that need
 * data carry it with them.
 */
package com.custom.iptvplayer.desktop

import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.Playlist

sealed interface Screen {
    data object Home : Screen
    data object Guide : Screen
    data object Playlists : Screen
    data object HideCategories : Screen
    data class AddPlaylist(val editing: Playlist? = null) : Screen
    data class Series(val series: Channel) : Screen
    /**
     * Player keeps the screen it was opened from, so leaving playback can return to that exact
     * screen.
     */
    data class Player(
        val channel: Channel,
        val from: Screen,
        val startMs: Long = 0L,                // start position in ms (0 = start)
        val fromPreview: Boolean = false       // opened from a preview
    ) : Screen
}
