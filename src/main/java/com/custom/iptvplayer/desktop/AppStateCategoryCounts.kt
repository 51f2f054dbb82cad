/*
 * Follows the active playlist and content type and turns the repository's category count rows into
 * a lookup from category id to total.
 */
package com.custom.iptvplayer.desktop

import com.custom.iptvplayer.data.local.dao.CategoryCount
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/** Per-category channel counts for the active playlist + content type, keyed by categoryId. */
@OptIn(ExperimentalCoroutinesApi::class)
internal fun AppState.categoryCounts(): Flow<Map<String, Int>> {
    // A change to either the playlist or the content type restarts the count query. With no active
    // playlist an empty map is emitted. Duplicate category ids keep the last row's total.
    return combine(active, tab) { p, t -> p to t }
        .flatMapLatest { (p, t) ->
            p?.let { channels.observeCategoryCounts(it.id, t) } ?: flowOf<List<CategoryCount>>(emptyList())
        }
        .map { rows -> rows.associate { it.categoryId to it.total } }
}
