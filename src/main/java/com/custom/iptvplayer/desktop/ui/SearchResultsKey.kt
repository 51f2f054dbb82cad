/*
 * Adapts a per-channel key function to index-based lookup.
 */
package com.custom.iptvplayer.desktop.ui

import com.custom.iptvplayer.data.model.Channel

/** Maps a grid index to the key of the channel at that position. */
class SearchResultsKey(
    private val key: (Channel) -> Any,
    private val items: List<Channel>,
) : (Int) -> Any {
    /**
     * Lazy grids reject duplicate keys, so key must give each channel in items a distinct value.
     */
    override fun invoke(it: Int): Any = key(items[it])
}
