/*
 * Adapts a downstream map collector so it can receive program lists.
 */
package com.custom.iptvplayer.desktop

import com.custom.iptvplayer.data.model.EpgProgram
import kotlinx.coroutines.flow.FlowCollector

class EpgByChannelCollector(private val downstream: FlowCollector<Map<String, EpgProgram>>) : FlowCollector<List<EpgProgram>> {
    override suspend fun emit(value: List<EpgProgram>) {
        // Emits one map per list. For example, programs for channels a, b, a give two entries,
        // with a mapped to the third program; an empty list emits an empty map.
        downstream.emit(buildMap(value.size) { for (p in value) this[p.epgChannelId] = p })
    }
}
