/*
 * Maps an index to the key of the item at that index.
 */
package com.custom.iptvplayer.desktop.ui

internal class ItemKeyLambda(
    val key: Function1<Any?, Any>,
    val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
