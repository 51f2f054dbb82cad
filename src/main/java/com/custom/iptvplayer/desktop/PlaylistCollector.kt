/*
 * Collects the active playlist: every emission resets the category selection, and a playlist with
 * a non-blank EPG URL also triggers a guide load followed by a clock refresh.
 */
package com.custom.iptvplayer.desktop

import com.custom.iptvplayer.data.model.Playlist
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Reacts to a change of the active playlist. When the playlist has an EPG
 * URL, the guide is loaded. A failed load is ignored.
 */
internal class PlaylistCollector(
    private val state: AppState,
    private val scope: CoroutineScope,
) : FlowCollector<Playlist?> {
    override suspend fun emit(value: Playlist?) {
        // Reset the category filter to all categories whenever the active
        // playlist changes.
        state.category.value = Cat.ALL
        value?.epgUrl?.takeIf { it.isNotBlank() }?.let { url ->
            // The guide is optional, so a load failure is not reported.
            runCatching { state.epg.ensureLoaded(url) }
            // Set after the load attempt whether or not it succeeded; a null playlist or a blank
            // URL leaves the time unchanged.
            state.nowMillis.value = System.currentTimeMillis()
        }
    }
}
