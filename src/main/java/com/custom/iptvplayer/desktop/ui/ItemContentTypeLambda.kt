/*
 * Turns an index into the content type of that item; an out-of-range index throws.
 */
package com.custom.iptvplayer.desktop.ui

internal class ItemContentTypeLambda(
    val contentType: Function1<Any?, Any?>,
    val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
