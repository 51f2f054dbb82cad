/*
 * Adds an M3U playlist from the fixed name and the current URL states when invoked, returning the
 * add call's Result.
 */
package com.custom.iptvplayer.desktop.ui

import androidx.compose.runtime.MutableState

import com.custom.iptvplayer.desktop.AppState

internal class SaveM3uPlaylist(
    private val state: AppState,
    private val name: String,
    private val urlState: MutableState<String>,
    private val epgUrlState: MutableState<String>,
) : suspend () -> Result<*> {
    override suspend fun invoke(): Result<*> {
        // A blank or whitespace-only EPG URL is passed as null.
        return state.playlists.addM3UPlaylist(name, urlState.value, epgUrlState.value.ifBlank { null })
    }
}
