/*
 * Returns to Home after a save, first clearing the back stack so no earlier screens remain.
 */
package com.custom.iptvplayer.desktop.ui

import com.custom.iptvplayer.desktop.AppState
import com.custom.iptvplayer.desktop.Screen

internal class GoHomeAfterSave(private val state: AppState) : () -> Unit {
    override fun invoke() {
        state.backStack.clear()
        state.screen = Screen.Home
    }
}
