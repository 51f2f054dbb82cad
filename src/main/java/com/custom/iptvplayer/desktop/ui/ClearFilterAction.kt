/*
 * Sets the shared filter text back to an empty string when invoked.
 */
package com.custom.iptvplayer.desktop.ui

import androidx.compose.runtime.MutableState

internal class ClearFilterAction(private val filter: MutableState<String>) : () -> Unit {
    override fun invoke() {
        filter.value = ""
    }
}
