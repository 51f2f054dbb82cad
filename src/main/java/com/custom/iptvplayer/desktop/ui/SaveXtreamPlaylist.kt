/*
 * Adds an Xtream playlist from the name given at construction and the server, user and password
 * states read at invoke time, returning the add call's Result.
 */
package com.custom.iptvplayer.desktop.ui

import androidx.compose.runtime.MutableState

import com.custom.iptvplayer.desktop.AppState

internal class SaveXtreamPlaylist(
    private val state: AppState,
    private val name: String,
    private val serverState: MutableState<String>,
    private val userState: MutableState<String>,
    private val passState: MutableState<String>,
) : suspend () -> Result<*> {
    override suspend fun invoke(): Result<*> {
        return state.playlists.addXtreamPlaylist(name, serverState.value, userState.value, passState.value)
    }
}
