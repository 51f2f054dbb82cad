/*
 * Sets the window's layout direction and then invokes WindowSurfaceLambda, the first of a chain of
 * invokable classes that each wrap one layer of the window UI.
 */
package com.custom.iptvplayer.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState

import com.custom.iptvplayer.util.I18n

internal class WindowLayoutLambda(
    private val windowScope: FrameWindowScope,
    private val windowState: WindowState,
) {
    @Composable
    operator fun invoke() {
        // Layout direction follows the current UI language
        CompositionLocalProvider(
            LocalLayoutDirection provides
                (if (I18n.isRtl()) LayoutDirection.Rtl else LayoutDirection.Ltr)
        ) {
            // A fresh WindowSurfaceLambda is built and invoked on each recomposition; it holds
            // only the scope and state passed down.
            WindowSurfaceLambda(windowScope, windowState)()
        }
    }
}
