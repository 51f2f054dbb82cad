/*
 * Holds the single app window and its Compose WindowState, and does maximize and fullscreen by
 * setting AWT bounds while the placement stays Floating. restored keeps the bounds from before
 * maximizing, and beforeFull keeps the bounds from before fullscreen. window must be set first,
 * since both change calls return early while it is null. Maximize requests are ignored during
 * fullscreen, and leaving fullscreen goes back to the work area if maximized is still true.
 */
package com.custom.iptvplayer.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import com.custom.iptvplayer.data.local.AppDatabase
import com.custom.iptvplayer.data.local.Diag
import com.custom.iptvplayer.desktop.ui.FullscreenButtonToggle
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.Window

/**
 * Shared window, fullscreen and maximized state.
 *
 * Fullscreen and maximize keep the window Floating and only change its bounds:
 * fullscreen covers the whole monitor, maximized covers the work area.
 */
object Win {
    var window: Window? = null
    var state: WindowState? = null
    var fullscreen by mutableStateOf(false); private set
    /**
     * Starts true, so the first unmaximize has no saved bounds and falls back to the centred
     * three-quarter rectangle.
     */
    var maximized by mutableStateOf(true); private set
    private var restored: Rectangle? = null
    private var beforeFull: Rectangle? = null

    /** The work area of the monitor the window is on (taskbar excluded).
     *  On the default monitor: maximumWindowBounds. On any other monitor:
     *  its bounds minus its screen insets. */
    fun workAreaFor(w: Window?): Rectangle {
        val ge = GraphicsEnvironment.getLocalGraphicsEnvironment()
        val gc = w?.graphicsConfiguration ?: ge.defaultScreenDevice.defaultConfiguration
        // maximumWindowBounds describes only the default device, so other monitors derive the area
        // from their insets. For example, bounds of 1920x1080 at x=1920 with a 40px bottom inset
        // give 1920,0,1920x1040.
        return if (gc.device == ge.defaultScreenDevice) {
            ge.maximumWindowBounds
        } else {
            val b = gc.bounds
            val i = Toolkit.getDefaultToolkit().getScreenInsets(gc)
            Rectangle(b.x + i.left, b.y + i.top, b.width - i.left - i.right, b.height - i.top - i.bottom)
        }
    }

    fun changeMaximized(on: Boolean) {
        val w = window ?: return
        if (fullscreen) return
        state?.placement = WindowPlacement.Floating
        if (on) {
            // Bounds are saved only when leaving a non-maximized state, so maximizing twice
            // doesn't replace the restore size with the work area.
            if (!maximized) restored = w.bounds
            w.bounds = workAreaFor(w)
        } else {
            val area = workAreaFor(w)
            // With no saved bounds, the area is inset by an eighth on each side: a 1920x1040 area
            // at 0,0 gives 240,130,1440x780.
            val r = restored ?: Rectangle(
                area.x + area.width / 8, area.y + area.height / 8,
                area.width * 3 / 4, area.height * 3 / 4
            )
            w.bounds = r
        }
        maximized = on
    }

    fun changeFullscreen(on: Boolean) {
        val w = window ?: return
        // Repeat calls with the same value do nothing, so beforeFull is never overwritten with the
        // fullscreen bounds.
        if (on == fullscreen) return
        state?.isMinimized = false
        state?.placement = WindowPlacement.Floating   // NOT Fullscreen
        if (on) {
            beforeFull = w.bounds
            fullscreen = true
            w.bounds = w.graphicsConfiguration.bounds // cover the whole monitor
            w.toFront()
        } else {
            fullscreen = false
            // Back to the work area when maximized, otherwise to the bounds before fullscreen
            w.bounds = if (maximized) workAreaFor(w) else (beforeFull ?: workAreaFor(w))
        }
        // Each real switch is logged with the resulting bounds to the app's data directory.
        Diag.log(AppDatabase.dataDir(), "fullscreen=$on bounds=${w.bounds}")
    }

    fun toggleFullscreen() = changeFullscreen(!fullscreen)

    fun toggleMaximize() = changeMaximized(!maximized)
}

/** The fullscreen button: switches fullscreen on the Swing event thread. */
fun toggleFullscreen() = FullscreenButtonToggle()
