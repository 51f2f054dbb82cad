/*
 * Searches every playlist and content type at once, and merges the results into one flat list that
 * restarts whenever the playlists or the query change.
 */
package com.custom.iptvplayer.desktop

import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.ContentType
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf

/** Search over all playlists and content types once the query has at least two characters. */
@OptIn(ExperimentalCoroutinesApi::class, FlowPreview::class)
internal fun AppState.searchResults(): Flow<List<Channel>> {
    // Pairing both inputs means a change to either one restarts the search.
    return combine(allPlaylists, query.debounce(250), ::pairWithTrimmedQuery)
        .flatMapLatest { (ps, query) ->
            if (query.length < 2 || ps.isEmpty()) return@flatMapLatest flowOf(emptyList())
            // One search flow is made per playlist and content type. Two playlists and three types
            // give six flows, and the combined list is emitted only after each has emitted once.
            ps.flatMap { p -> ContentType.values().map { t -> channels.search(p.id, query, t) } }
                .let { SearchResultsCombine(it.toTypedArray()) }
        }
}
