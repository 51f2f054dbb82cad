/*
 * Default pause toggle that does nothing and returns Unit.
 */
package com.custom.iptvplayer.desktop.ui

internal object TogglePauseDefault : () -> Unit {
    override operator fun invoke() = Unit
}
