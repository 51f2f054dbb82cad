/*
 * Declared to return Void?, so its only possible result is null.
 */
package com.custom.iptvplayer.desktop.ui

// Shared Function1 that returns null for every item.
internal object NullItemKey : Function1<Any?, Void?> {
    override fun invoke(it: Any?): Void? = null
}
