/*
 * Adapts a per-channel span function into the index-based span lambda a lazy grid calls, passing
 * the grid's span scope through unchanged.
 */
package com.custom.iptvplayer.desktop.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.custom.iptvplayer.data.model.Channel

/** Maps a grid index to the span of the channel at that position. */
class SearchResultsSpan(
    private val span: (LazyGridItemSpanScope, Channel) -> GridItemSpan,
    private val items: List<Channel>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The channel is looked up on every span query, so an index outside items throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, it: Int): GridItemSpan =
        span(scope, items[it])
}
