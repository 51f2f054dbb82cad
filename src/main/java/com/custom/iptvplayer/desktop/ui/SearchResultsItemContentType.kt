/*
 * Turns a grid index into a content type by applying contentType to items[index], which may return
 * null.
 */
package com.custom.iptvplayer.desktop.ui

import com.custom.iptvplayer.data.model.Channel

internal class SearchResultsItemContentType(
    private val contentType: (Channel) -> Any?,
    private val items: List<Channel>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
