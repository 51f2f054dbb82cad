/*
 * Adapts a per-channel span function to the index-based form the lazy grid expects, looking up
 * items[index] and passing the span scope through unchanged.
 */
package com.custom.iptvplayer.desktop.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.custom.iptvplayer.data.model.Channel

internal class SearchResultsItemSpan(
    private val span: (LazyGridItemSpanScope, Channel) -> GridItemSpan,
    private val items: List<Channel>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
