/*
 * Three helpers feed a collector. With no playlist they emit one empty list; otherwise they
 * forward every emission of a repository flow for that playlist's id, and categories and counts
 * are also filtered by content type. emitAll runs until the source completes or the collecting
 * coroutine is cancelled.
 */
package com.custom.iptvplayer.desktop

import com.custom.iptvplayer.data.local.dao.CategoryCount
import com.custom.iptvplayer.data.model.Category
import com.custom.iptvplayer.data.model.ContentType
import com.custom.iptvplayer.data.model.Playlist
import com.custom.iptvplayer.data.model.WatchHistory
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * Bodies of the latest-value flow switches: with no playlist selected an empty
 * list is emitted, otherwise the matching repository flow is forwarded.
 */
private suspend fun emitCategories(
    collector: FlowCollector<List<Category>>,
    pair: Pair<Playlist?, ContentType>,
    appState: AppState,
) {
    val p = pair.first
    val t = pair.second
    // Without a playlist, one empty list is emitted and the function returns at once.
    if (p == null) collector.emitAll(flowOf(emptyList()))
    else collector.emitAll(appState.channels.observeCategories(p.id, t))
}

private suspend fun emitCategoryCounts(
    collector: FlowCollector<List<CategoryCount>>,
    pair: Pair<Playlist?, ContentType>,
    appState: AppState,
) {
    val p = pair.first
    val t = pair.second
    if (p == null) collector.emitAll(flowOf(emptyList()))
    else collector.emitAll(appState.channels.observeCategoryCounts(p.id, t))
}

private suspend fun emitHistory(
    collector: FlowCollector<List<WatchHistory>>,
    p: Playlist?,
    appState: AppState,
) {
    // History is selected by playlist id only, with no content-type filter.
    if (p == null) collector.emitAll(flowOf(emptyList()))
    else collector.emitAll(appState.history.observe(p.id))
}
