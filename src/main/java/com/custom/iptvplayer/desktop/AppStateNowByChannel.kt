/*
 * Keeps a map from EPG channel id to the programme on air, refreshed on each nowTick emission.
 */
package com.custom.iptvplayer.desktop

import com.custom.iptvplayer.data.model.EpgProgram
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map

/** Programme currently on air for each channel (by epgChannelId). */
@OptIn(ExperimentalCoroutinesApi::class)
internal fun AppState.nowByChannel(): Flow<Map<String, EpgProgram>> {
    // Each tick cancels the previous query. If two programmes share an epgChannelId, associateBy
    // keeps the last one.
    return nowMillis.flatMapLatest { t -> epg.observeCurrent(t) }
        .map { rs -> rs.associateBy { it.epgChannelId } }
}
