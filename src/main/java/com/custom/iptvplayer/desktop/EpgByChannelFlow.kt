/*
 * Turns a cold flow of program lists into a flow of maps. Each collect subscribes upstream afresh
 * through a new EpgByChannelCollector.
 */
package com.custom.iptvplayer.desktop

import com.custom.iptvplayer.data.model.EpgProgram
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Keys the program list by EPG channel id; a later program for the same channel replaces an earlier one. */
class EpgByChannelFlow(private val upstream: Flow<List<EpgProgram>>) : Flow<Map<String, EpgProgram>> {
    override suspend fun collect(collector: FlowCollector<Map<String, EpgProgram>>) {
        upstream.collect(EpgByChannelCollector(collector))
    }
}
