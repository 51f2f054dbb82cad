/*
 * A no-op function object that returns Unit when invoked.
 */
package com.custom.iptvplayer.desktop.ui

internal object PlayerScreenLeaveAction : () -> Unit {
    override operator fun invoke() = Unit
}
