/*
 * Toggles window fullscreen, posted to the Swing event thread via invokeLater.
 */
package com.custom.iptvplayer.desktop.ui

import com.custom.iptvplayer.desktop.Win
import javax.swing.SwingUtilities

internal object FullscreenButtonToggle : () -> Unit {
    override operator fun invoke() {
        SwingUtilities.invokeLater { Win.toggleFullscreen() }
    }
}
