/*
 * Wraps a watch-history flow so that each collection subscribes upstream through its own
 * WatchHistoryChannelCollector, which filters and converts every list before passing it on.
 */
package com.custom.iptvplayer.desktop

import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.ContentType
import com.custom.iptvplayer.data.model.WatchHistory
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Turns watch history into the unfinished entries of one content type,
 * as channels.
 */
class HistoryChannelFlow(
    private val upstream: Flow<List<WatchHistory>>,
    private val type: ContentType,
    private val state: AppState,
) : Flow<List<Channel>> {
    override suspend fun collect(collector: FlowCollector<List<Channel>>) {
        // Suspends until the upstream completes, emitting one channel list per history list.
        upstream.collect(WatchHistoryChannelCollector(collector, type, state))
    }
}
