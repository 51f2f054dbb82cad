/*
 * Shows video from vlcj on a black canvas inside a borderless window that tracks an area of the
 * owner window, with an optional Compose control window stacked above it. Callers report the area
 * with place, switch between real and off-screen position with reveal, and size the controls with
 * showOverlay. Each of these, and each move or resize of the owner, funnels into reposition, which
 * applies all geometry on the Swing event thread. The shared state (area, revealed and the overlay
 * fields) is volatile and is read only inside that queued task. Mouse input on the canvas becomes
 * move, click and double-click callbacks, and dispose releases the listener and both windows.
 */
package com.custom.iptvplayer.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.awt.ComposePanel
import uk.co.caprica.vlcj.factory.MediaPlayerFactory
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer
import java.awt.Canvas
import java.awt.Color
import java.awt.Window
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JWindow
import javax.swing.Timer

/**
 * The native video surface plus a Compose control overlay.
 *
 * vlcj renders into a black `java.awt.Canvas` that lives inside an undecorated `JWindow`
 * owned by the app window. That window is moved to the requested rect (given in the owner's
 * contentPane coordinates) in screen coordinates, and follows the owner when it moves or resizes.
 *
 * Compose controls are on an overlay `JWindow` owned by the video window.
 */
class NativeVideo(
    private val owner: Window,
    factory: MediaPlayerFactory,
    player: EmbeddedMediaPlayer,
    var onMouseMove: () -> Unit,
    var onClick: () -> Unit,
    var onDoubleClick: () -> Unit,
) {
    /** The surface vlcj draws the video on. */
    private val canvas = Canvas().apply {
        background = Color.BLACK
        // The canvas never takes keyboard focus, so key events stay with the owner's controls.
        isFocusable = false
    }

    /** The floating video window (undecorated, holds [canvas]). */
    private val win = JWindow(owner).apply {
        focusableWindowState = false   // never steal focus from the controls
        // Solid black background behind the video.
        background = Color.BLACK
        contentPane.background = Color.BLACK
        // The canvas is the only child of the content pane, so it fills the window and follows the
        // bounds set in reposition.
        contentPane.add(canvas)
    }

    /**
     * The desired video rect in the owner's **contentPane** coordinate space
     * (Compose/app coords), null until the app reports one. We convert it to screen at reposition.
     */
    @Volatile private var area: java.awt.Rectangle? = null
    /** True while the video window should sit at its real rect; otherwise it is kept off-screen. */
    @Volatile private var revealed = false

    /** Re-position whenever the owner window moves or resizes. */
    private val follow = object : ComponentAdapter() {
        // Both handlers only queue a reposition, which does nothing until place has supplied an
        // area.
        override fun componentMoved(e: ComponentEvent?) = reposition()
        override fun componentResized(e: ComponentEvent?) = reposition()
    }

    /** The Compose control overlay window, null until [setOverlay] is called. */
    private var overlayWin: JWindow? = null

    init {
        // Debounce clicks: a 260ms timer fires the single click; a second click
        // before it fires cancels it and counts as a double-click.
        val mouse = object : MouseAdapter() {
            private val single = Timer(260) { onClick() }.apply { isRepeats = false }
            override fun mouseMoved(e: MouseEvent) { onMouseMove() }
            override fun mouseClicked(e: MouseEvent) {
                // Only the primary button counts; other buttons trigger neither callback.
                if (e.button != MouseEvent.BUTTON1) return
                // Example: two quick clicks arrive with clickCount 1 and then 2. The first
                // restarts the timer, and the second stops it before 260 ms pass, so only
                // onDoubleClick runs. Using restart means each new single click starts the wait
                // over.
                if (e.clickCount >= 2) { single.stop(); onDoubleClick() } else single.restart()
            }
        }
        canvas.addMouseListener(mouse)
        canvas.addMouseMotionListener(mouse)

        // This listener is removed again in dispose.
        owner.addComponentListener(follow)

        // Attach vlcj to the canvas.
        player.videoSurface().set(factory.videoSurfaces().newVideoSurface(canvas))
    }

    /** The video window is currently on screen (even if position was transiently off-screen). */
    val isShowing: Boolean get() = win.isVisible

    // Compose controls on a separate overlay JWindow owned by the video window, replacing any previous one.
    fun setOverlay(content: @Composable () -> Unit) {
        // The old overlay is hidden and disposed first. Resetting overlayWanted keeps the new one
        // hidden until showOverlay asks for it.
        overlayWin?.let { it.isVisible = false; it.dispose() }
        overlayWanted = false
        // The panel and its window share one dark colour, so no other colour shows around the
        // Compose content.
        val panel = ComposePanel().apply { background = java.awt.Color(21, 24, 28); setContent(content) }
        overlayWin = JWindow(win).apply {
            focusableWindowState = false
            background = java.awt.Color(21, 24, 28)
            contentPane.layout = java.awt.BorderLayout()
            contentPane.add(panel, java.awt.BorderLayout.CENTER)
        }
    }
    @Volatile private var overlayWanted = false

    /**
     * This height is used until showOverlay supplies one.
     */
    @Volatile private var overlayHeight: Int = 64
    /** Sizes/shows the controls overlay (bottom bar) over the bottom of the video rect. */
    fun showOverlay(visible: Boolean, height: Int) {
        overlayWanted = visible
        overlayHeight = height
        reposition()
    }

    /** Set the desired video rect (owner content coords) and apply it on the EDT. */
    fun place(x: Int, y: Int, width: Int, height: Int) {
        area = java.awt.Rectangle(x, y, width, height)
        reposition()
    }

    /**
     * Apply the video rect to the floating window, in SCREEN coordinates. Map it at its real rect
     * only while [revealed]; otherwise keep it off-screen but VISIBLE.
     * Only moves/resizes when the bounds change.
     */
    private fun reposition() {
        // Without an area there is nothing to place, so earlier calls are dropped. Flags they
        // changed take effect on the next reposition.
        val a = area ?: return
        javax.swing.SwingUtilities.invokeLater {
            // AWT throws from locationOnScreen for a component that is not showing, so the update
            // is skipped until the owner is on screen.
            if (!owner.isShowing) return@invokeLater
            // Screen position = contentPane origin on screen + a.pos (falls back to the window origin).
            val o = (owner as? javax.swing.RootPaneContainer)?.contentPane?.locationOnScreen ?: owner.locationOnScreen
            val r = if (revealed)
                // Example: content pane at screen (100,50) and area (10,20,640,360) give window
                // bounds (110,70,640,360). Width and height are kept at least 1.
                java.awt.Rectangle(o.x + a.x, o.y + a.y, a.width.coerceAtLeast(1), a.height.coerceAtLeast(1))
            else
                java.awt.Rectangle(-30000, -30000, a.width.coerceAtLeast(1), a.height.coerceAtLeast(1))
            // Bounds are set only when they differ, so repeated calls with the same rect do not
            // move or resize the window again.
            if (win.bounds != r) win.bounds = r
            if (!win.isVisible) win.isVisible = true     // stay mapped, only moved off-screen

            // Controls overlay: keep over the bottom of the video, visible only while wanted.
            overlayWin?.let { o2 ->
                if (overlayWanted) {
                    // Example: overlayHeight 64 on an area 360 high puts the bar at o.y+a.y+296.
                    // On an area 40 high it is clamped to 40 and covers the whole video.
                    val h = overlayHeight.coerceAtMost(a.height)
                    val ob = java.awt.Rectangle(o.x + a.x, o.y + a.y + a.height - h, a.width.coerceAtLeast(1), h.coerceAtLeast(1))
                    if (o2.bounds != ob) o2.bounds = ob
                    if (!o2.isVisible) o2.isVisible = true
                    // This runs on every pass, so the controls return above the video window after
                    // it is moved or shown.
                    o2.toFront()      // keep controls above the video window
                } else if (o2.isVisible) o2.isVisible = false
            }
        }
    }

    /**
     * Place the video window at its real rect (on) or off-screen (off).
     * Idempotent; re-evaluated on every reposition.
     */
    fun reveal(on: Boolean) {
        // An unchanged flag returns early and queues no reposition.
        if (revealed == on) return
        revealed = on
        reposition()                          // applies revealed flip (real rect ↔ off-screen); keeps visible
    }

    /**
     * Hide without throwing away the canvas / surface binding. The area is dropped, so owner moves
     * do not show the window again until place supplies a new one.
     */
    fun hide() { area = null; overlayWin?.isVisible = false; win.isVisible = false }

    /** Show or hide the mouse pointer over the video. */
    fun setPointerVisible(visible: Boolean) {
        javax.swing.SwingUtilities.invokeLater {
            // The cursor is changed on the event thread, so this method may be called from any
            // thread.
            canvas.cursor = if (visible) java.awt.Cursor.getDefaultCursor()
            else blankCursor
        }
    }

    /**
     * A 16x16 ARGB image with no pixels set gives an invisible cursor. It is created once, the
     * first time the pointer is hidden.
     */
    private val blankCursor: java.awt.Cursor by lazy {
        java.awt.Toolkit.getDefaultToolkit()
            .createCustomCursor(java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_ARGB), java.awt.Point(0, 0), "none")
    }

    /** Tear down the listener and both windows. */
    fun dispose() {
        owner.removeComponentListener(follow)
        overlayWin?.let { it.isVisible = false; it.dispose() }
        win.isVisible = false
        win.dispose()
    }
}
