/*
 * Forwards each watch-history list downstream as channels, keeping only the unfinished entries of
 * one content type.
 */
package com.custom.iptvplayer.desktop

import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.ContentType
import com.custom.iptvplayer.data.model.WatchHistory
import kotlinx.coroutines.flow.FlowCollector

class WatchHistoryChannelCollector(
    val downstream: FlowCollector<List<Channel>>,
    val type: ContentType,
    val state: AppState,
) : FlowCollector<List<WatchHistory>> {
    override suspend fun emit(value: List<WatchHistory>) {
        // History stores the type as a string, so it is matched against the enum constant's name.
        val list = value
            .filter { it.type == type.name && !state.isFinished(it.positionMs, it.durationMs) }
            .map { h -> h.toChannel() }
        // An empty list is still emitted when nothing matches.
        downstream.emit(list)
    }
}
