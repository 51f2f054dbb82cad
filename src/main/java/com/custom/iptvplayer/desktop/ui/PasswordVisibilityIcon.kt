/*
 * Draws an eye icon whose glyph and description follow a shared show-password flag, recomposing
 * when that flag changes.
 */
package com.custom.iptvplayer.desktop.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.custom.iptvplayer.util.tr

internal class PasswordVisibilityIcon(private val showPassState: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // When the flag is true, shows the crossed-out eye labelled to hide; when false, the plain
        // eye labelled to show.
        Icon(
            if (showPassState.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
            if (showPassState.value) tr("Hide password") else tr("Show password"),
        )
    }
}
