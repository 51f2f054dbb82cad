/*
 * Exposes a Boolean state's current value as a plain no-argument function.
 */
package com.custom.iptvplayer.desktop.ui

import androidx.compose.runtime.MutableState

internal class PlacedSupplier(private val placed: MutableState<Boolean>) : () -> Boolean {
    override operator fun invoke() = placed.value
}
