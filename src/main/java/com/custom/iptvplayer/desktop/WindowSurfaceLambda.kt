/*
 * Fills the window with a Material 3 Surface coloured backgroundDark and invokes
 * WindowContentLambda inside it with the same window scope and state.
 */
package com.custom.iptvplayer.desktop

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState

internal class WindowSurfaceLambda(
    private val windowScope: FrameWindowScope,
    private val windowState: WindowState,
) {
    @Composable
    operator fun invoke() {
        // fillMaxSize lets the background cover any area the content leaves empty.
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = backgroundDark
        ) {
            WindowContentLambda(windowScope, windowState)()
        }
    }
}
