/*
 * Callable action that clears the shared open flag, then sets the desktop language to its code.
 */
package com.custom.iptvplayer.desktop

import androidx.compose.runtime.MutableState

internal class LanguageSelectAction(
    private val code: String,
    private val openState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        openState.value = false
        DesktopLanguage.set(code)
    }
}
