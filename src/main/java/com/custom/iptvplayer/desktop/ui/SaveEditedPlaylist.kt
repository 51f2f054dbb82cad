/*
 * Turns an edited playlist form into an update by copying the original playlist with the current
 * field values and returning the result of the update call. The name is fixed when the object is
 * built, but the state fields are read only on invoke.
 */
package com.custom.iptvplayer.desktop.ui

import androidx.compose.runtime.MutableState

import com.custom.iptvplayer.data.model.Playlist
import com.custom.iptvplayer.data.model.PlaylistType
import com.custom.iptvplayer.desktop.AppState

internal class SaveEditedPlaylist(
    private val state: AppState,
    private val editing: Playlist,
    private val name: String,
    private val typeState: MutableState<PlaylistType>,
    private val urlState: MutableState<String>,
    private val epgUrlState: MutableState<String>,
    private val serverState: MutableState<String>,
    private val userState: MutableState<String>,
    private val passState: MutableState<String>,
) : suspend () -> Result<*> {
    override suspend fun invoke(): Result<*> {
        return state.playlists.updatePlaylist(
            if (typeState.value == PlaylistType.M3U)
                editing.copy(
                    name = name,
                    m3uUrl = urlState.value,
                    epgUrl = epgUrlState.value.ifBlank { null },
                )
            else
                editing.copy(
                    name = name,
                    xtreamServer = serverState.value,
                    xtreamUsername = userState.value,
                    xtreamPassword = passState.value,
                )
        )
    }
}
