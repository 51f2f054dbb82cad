/*
 * Turns a per-channel content-type function into the index-based form a lazy grid uses, reading
 * items at each index.
 */
package com.custom.iptvplayer.desktop.ui

import com.custom.iptvplayer.data.model.Channel

/** Maps a grid index to the content type of the channel at that position. */
class SearchResultsContentType(
    private val contentType: (Channel) -> Any?,
    private val items: List<Channel>,
) : (Int) -> Any? {
    override fun invoke(it: Int): Any? = contentType(items[it])
}
