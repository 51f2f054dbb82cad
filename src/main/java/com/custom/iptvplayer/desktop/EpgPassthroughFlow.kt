/*
 * Wraps an upstream flow of channel-keyed program maps so that each collection passes the upstream
 * through an EpgPassthroughCollector around the caller's collector.
 */
package com.custom.iptvplayer.desktop

import com.custom.iptvplayer.data.model.EpgProgram
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EpgPassthroughFlow(private val upstream: Flow<Map<String, EpgProgram>>) : Flow<Map<String, EpgProgram>> {
    override suspend fun collect(collector: FlowCollector<Map<String, EpgProgram>>) {
        upstream.collect(EpgPassthroughCollector(collector))
    }
}
