/*
 * Turns a list index into a key by calling key(items[index]).
 */
package com.custom.iptvplayer.desktop.ui

internal class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
