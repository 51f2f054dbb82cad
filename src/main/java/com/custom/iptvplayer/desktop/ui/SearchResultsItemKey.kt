/*
 * Maps a grid index to an item key by applying key to items[index].
 */
package com.custom.iptvplayer.desktop.ui

import com.custom.iptvplayer.data.model.Channel

internal class SearchResultsItemKey(
    private val key: (Channel) -> Any,
    private val items: List<Channel>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
