/*
 * Flips the shared show-password flag on each call, so two calls restore it.
 */
package com.custom.iptvplayer.desktop.ui

import androidx.compose.runtime.MutableState

internal class TogglePasswordVisibility(private val showPassState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showPassState.value = !showPassState.value
    }
}
