/*
 * Lays out the window body as a column, with an optional title bar above a box that takes the
 * remaining height. The box shows Splash until AppDatabase reports ready, then builds one AppState
 * tied to this composition's coroutine scope and renders App.
 */
package com.custom.iptvplayer.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState

import com.custom.iptvplayer.data.local.AppDatabase

import kotlinx.coroutines.delay

internal class WindowContentLambda(
    private val windowScope: FrameWindowScope,
    private val windowState: WindowState,
) {
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.fillMaxSize()) {
            // The custom title bar is hidden in fullscreen mode
            if (!Win.fullscreen) {
                windowScope.TitleBar(windowState, onClose = { quit() })
            }
            // weight(1.0f) gives the box the height left below the title bar, or the full height
            // in fullscreen.
            Box(modifier = Modifier.weight(1.0f).fillMaxWidth()) {
                // Starting from the current readiness lets an already initialised database skip
                // the splash.
                var ready by remember { mutableStateOf(AppDatabase.isReady()) }
                // Keyed on Unit, so polling starts once and is cancelled if the box leaves the
                // composition.
                LaunchedEffect(Unit) {
                    // Wait until the database has been initialised
                    while (!AppDatabase.isReady()) {
                        delay(100)
                    }
                    ready = true
                }
                if (!ready) {
                    Splash()
                } else {
                    val coroutineScope = rememberCoroutineScope()
                    // remember keeps one AppState across recompositions.
                    val appState = remember { AppState(coroutineScope) }
                    // The window and window state are reassigned on every recomposition.
                    appState.window = windowScope.window
                    appState.windowState = windowState
                    App(appState, windowState)
                }
            }
        }
    }
}
