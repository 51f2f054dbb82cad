/*
 * Turns a list index into a content type by calling contentType(items[index]).
 */
package com.custom.iptvplayer.desktop.ui

internal class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
