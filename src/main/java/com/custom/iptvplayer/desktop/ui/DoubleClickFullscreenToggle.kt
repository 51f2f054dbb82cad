/*
 * Same as FullscreenButtonToggle: queues Win.toggleFullscreen on the Swing event thread.
 */
package com.custom.iptvplayer.desktop.ui

import com.custom.iptvplayer.desktop.Win
import javax.swing.SwingUtilities

internal object DoubleClickFullscreenToggle : () -> Unit {
    override operator fun invoke() {
        SwingUtilities.invokeLater { Win.toggleFullscreen() }
    }
}
