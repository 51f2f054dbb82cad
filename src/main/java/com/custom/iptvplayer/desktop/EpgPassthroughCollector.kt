/*
 * Hands each channel-keyed programme map on to the downstream collector unchanged.
 */
package com.custom.iptvplayer.desktop

import com.custom.iptvplayer.data.model.EpgProgram
import kotlinx.coroutines.flow.FlowCollector

class EpgPassthroughCollector(private val downstream: FlowCollector<Map<String, EpgProgram>>) :
    FlowCollector<Map<String, EpgProgram>> {
    override suspend fun emit(value: Map<String, EpgProgram>) = downstream.emit(value)
}
