/*
 * Merges several channel-list flows into one list. It re-emits the concatenation whenever any
 * source emits, but only after every source has emitted at least once.
 */
package com.custom.iptvplayer.desktop

import com.custom.iptvplayer.data.model.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

/**
 * Cross-playlist search combiner: whenever any input emits, the latest lists of all
 * inputs are concatenated, taking at most 300 channels from each.
 */
internal class SearchResultsCombine(
    private val flowArray: Array<Flow<List<Channel>>>,
) : Flow<List<Channel>> {
    override suspend fun collect(collector: FlowCollector<List<Channel>>) {
        // Each source is capped at 300, so three sources of 500 each yield 900 channels, kept in
        // source order.
        combine(*flowArray) { parts ->
            parts.flatMap { it.take(300) }
        }.collect(collector)
    }
}
