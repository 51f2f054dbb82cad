/*
 * Keeps a map from EPG channel id to the upcoming programme, re-queried whenever nowTick emits.
 */
package com.custom.iptvplayer.desktop

import com.custom.iptvplayer.data.model.EpgProgram
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map

/** Next programme for each channel (by epgChannelId). */
@OptIn(ExperimentalCoroutinesApi::class)
internal fun AppState.nextByChannel(): Flow<Map<String, EpgProgram>> {
    // A newer tick drops the pending query. For duplicate epgChannelId entries the later row wins
    // in the map.
    return nowMillis.flatMapLatest { t -> epg.observeNext(t) }
        .map { rs -> rs.associateBy { it.epgChannelId } }
}
