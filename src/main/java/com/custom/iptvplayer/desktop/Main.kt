/*
 * Starts the desktop app. It makes sure only one copy runs, starts background threads that raise
 * the window on request and open the database and VLC, and then composes an undecorated window
 * whose content switches from a splash to the main UI once the database reports ready. A second
 * launch hands off to the first through a show.request file in the data directory; the first
 * copy's watcher thread polls for that file and raises the window stored in Win. Win also holds
 * the WindowState, so both the watcher and the title bar can change it. Closing from the window or
 * from the title bar always goes through quit, which saves and then halts the process.
 */
package com.custom.iptvplayer.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CropSquare
import androidx.compose.material.icons.filled.FilterNone
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.custom.iptvplayer.data.local.AppDatabase
import com.custom.iptvplayer.data.local.Diag
import com.custom.iptvplayer.desktop.ui.AddPlaylistScreen
import com.custom.iptvplayer.desktop.ui.GuideScreen
import com.custom.iptvplayer.desktop.ui.HideCategoriesScreen
import com.custom.iptvplayer.desktop.ui.HomeScreen
import com.custom.iptvplayer.desktop.ui.PlayerScreen
import com.custom.iptvplayer.desktop.ui.PlaylistsScreen
import com.custom.iptvplayer.desktop.ui.SeriesScreen
import com.custom.iptvplayer.util.tr
import java.io.File
import javax.swing.SwingUtilities

// Palette and version, shared by the desktop composables.
val accentBlue = Color(0xFF2196F3)
val backgroundDark = Color(0xFF0B0D10)
val surfaceDark = Color(0xFF15181C)
val surfaceHighlight = Color(0xFF232830)
val textPrimary = Color(0xFFF2F2F2)
val textSecondary = Color(0xFF9AA0A6)
val favoriteGold = Color(0xFFFFC107)

const val APP_VERSION = "1.0.16"

private val colors = darkColorScheme(         // themes the stock Material components
    primary = accentBlue,
    onPrimary = Color.White,
    secondaryContainer = surfaceHighlight,
    onSecondaryContainer = textPrimary,
    background = backgroundDark,
    onBackground = textPrimary,
    surface = surfaceDark,
    onSurface = textPrimary,
    surfaceVariant = surfaceHighlight,
    onSurfaceVariant = textSecondary,
)

/** A second copy writes a `show.request` file for the running one to pick up,
 *  then exits; the running copy watches for that file and brings its window forward. */
fun main() {
    // A false result means another copy holds the claim, so this copy only leaves a request and
    // exits, never opening the database or composing a window.
    if (!AppDatabase.claimSingleInstance()) {
        runCatching {
            // The watcher only checks that the file exists, so the timestamp inside is not read;
            // if the write fails, runCatching swallows it and the running copy is simply not
            // raised.
            File(AppDatabase.dataDir(), "show.request").writeText(System.currentTimeMillis().toString())
        }
        Diag.log(AppDatabase.dataDir(), "second copy started - brought the open one to the front")
        // Exiting here skips everything below, including the language setup and both background
        // threads.
        System.exit(0)
    }
    // Runs before the application block, so it happens ahead of every tr call in the title bar and
    // splash.
    DesktopLanguage.init()

    // The running copy watches for a `show.request`; un-minimize + show + refocus run in one
    // SwingUtilities.invokeLater, since window state changes must run on the EDT.
    Thread({
        val req = File(AppDatabase.dataDir(), "show.request")
        // Clearing the file at start stops a request left behind earlier from raising the window
        // the moment this copy starts.
        runCatching { req.delete() }         // drop anything stale
        while (true) {
            // Polling every 700 ms means a second launch is answered within about that long; the
            // loop never ends, and the daemon flag below keeps it from holding the JVM open.
            Thread.sleep(700)
            if (req.exists()) {
                // The file is deleted before the raise is queued, so one request raises the window
                // once even if the next poll comes before the EDT runs.
                runCatching { req.delete() }
                SwingUtilities.invokeLater {
                    // A request that arrives before composition has filled in Win finds null
                    // fields, and the safe calls then do nothing.
                    Win.state?.let { it.isMinimized = false }
                    Win.window?.run { isVisible = true; toFront(); requestFocus() }
                }
            }
        }
    }, "show-watch").apply { isDaemon = true; start() }
    // Database + VLC are opened on their own thread, so the window comes up without waiting for them.
    Thread({
        // getInstance does the slow open here, while the window's splash loop only polls isReady;
        // a VLC failure is swallowed and does not escape the thread.
        AppDatabase.getInstance()
        runCatching { Vlc.factory }
    }, "startup").apply { isDaemon = true; start() }
    application {
        // The first window size is 1280 by 820 dp; the same state object is shared with Win, the
        // title bar and App.
        val wstate = rememberWindowState(width = 1280.dp, height = 820.dp)
        // Stored once, so the show-watch thread can clear isMinimized from the EDT.
        LaunchedEffect(Unit) { Win.state = wstate }
        // An undecorated window with the app's own title bar (icon + min/max/close).
        Window(onCloseRequest = { quit() }, title = "IPTV Player", state = wstate,
            undecorated = true,
            icon = painterResource("icon.png")) {
            // Reassigned on every recomposition of the window content, always to this same window.
            Win.window = window                 // the composed window, for raising it from show-watch
            // The window opens maximized (Win.maximized starts true).
            LaunchedEffect(Unit) { Win.changeMaximized(true) }
            MaterialTheme(colorScheme = colors) {
                // Layout direction, title bar, splash and App: see WindowLayoutLambda and the classes
                // it invokes.
                WindowLayoutLambda(this, wstate)()
            }
        }
    }
}

/**
 * Lays out a 34 dp bar: a draggable area holding the icon takes all leftover width, followed by
 * three 46 dp buttons. Minimise sets windowState directly, while maximise goes through
 * Win.toggleMaximize, and Win.maximized picks that button's icon and label, so it shows whatever
 * state Win reports.
 */
@Composable
internal fun FrameWindowScope.TitleBar(windowState: WindowState, onClose: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().height(34.dp).background(surfaceDark),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The empty part of the bar moves the undecorated window; a double-click toggles maximise.
        WindowDraggableArea(
            Modifier.weight(1f).fillMaxHeight().pointerInput(Unit) {
                // Double-tapping anywhere in the drag area does the same as the maximise button.
                detectTapGestures(onDoubleTap = { Win.toggleMaximize() })
            }
        ) {
            Row(Modifier.fillMaxSize().padding(start = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Image(painterResource("icon.png"), null, Modifier.size(18.dp))
            }
        }
        TitleButton(Icons.Filled.Remove, tr("Minimise"), onClick = { windowState.isMinimized = true })
        TitleButton(
            if (Win.maximized) Icons.Filled.FilterNone else Icons.Filled.CropSquare,
            if (Win.maximized) tr("Restore") else tr("Maximise"),
            onClick = { Win.toggleMaximize() },
        )
        // Only the close button overrides the hover background; onClose is quit, as passed from
        // main.
        TitleButton(Icons.Filled.Close, tr("Close"), hoverColor = Color(0xFFE81123), onClick = onClose)
    }
}

/**
 * Each button remembers its own interaction source; hoverable feeds it, and
 * collectIsHoveredAsState turns it into state that recomposes the background on enter and exit.
 * The label serves as the icon's content description.
 */
@Composable
private fun TitleButton(icon: ImageVector, label: String, hoverColor: Color = surfaceHighlight, onClick: () -> Unit) {
    val hover = remember { MutableInteractionSource() }
    val hovered by hover.collectIsHoveredAsState()
    Box(
        Modifier.width(46.dp).fillMaxHeight()
            .background(if (hovered) hoverColor else Color.Transparent)
            .hoverable(hover)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, label, Modifier.size(16.dp), tint = textPrimary)
    }
}

/** Saves, then halts so the process ends even if other threads are still running. */
fun quit() {
    // Saving is skipped while the database has not finished opening, so closing during the splash
    // does not reach getInstance early; a failed save is swallowed, so logging and halting still
    // happen.
    runCatching { if (AppDatabase.isReady()) AppDatabase.getInstance().saveNow() }
    Diag.log(AppDatabase.dataDir(), "closed")
    // halt runs no shutdown hooks, so any data must already be saved by the line above.
    Runtime.getRuntime().halt(0)
}

/**
 * Shown in place of App while the database is not ready: the icon, a spinner and a translated
 * loading line, centred.
 */
@Composable
internal fun Splash() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Image(painterResource("icon.png"), null, Modifier.size(120.dp))
            Spacer(Modifier.height(20.dp))
            CircularProgressIndicator(Modifier.size(28.dp))
            Spacer(Modifier.height(12.dp))
            Text(tr("Loading your channels…"), color = textSecondary)
        }
    }
}

/**
 * Draws the screen chosen by state.screen, then stacks the overlays in the same Box in order:
 * busy, then opening, then the message dialog. A later overlay is drawn above an earlier one, and
 * any screen not matched falls to the else branch and draws nothing.
 */
@Composable
fun App(state: AppState, windowState: WindowState) {
    Box(Modifier.fillMaxSize()) {
        // Binding s lets the data-carrying screens pass their fields, such as editing or series,
        // to their composables.
        when (val s = state.screen) {
            Screen.Home -> HomeScreen(state)
            Screen.Guide -> GuideScreen(state)
            Screen.Playlists -> PlaylistsScreen(state)
            Screen.HideCategories -> HideCategoriesScreen(state)
            is Screen.AddPlaylist -> AddPlaylistScreen(state, s.editing)
            is Screen.Series -> SeriesScreen(state, s.series)
            is Screen.Player -> PlayerScreen(state, s, windowState)
            else -> {}
        }
        // Busy overlay
        state.busy?.let { label ->
            Box(Modifier.fillMaxSize().background(Color(0xAA000000)), contentAlignment = Alignment.Center) {
                // The dimmed box behind this fills the whole area and covers whatever screen is
                // showing while busy is non-null.
                Row(
                    Modifier.background(surfaceDark, RoundedCornerShape(12.dp)).padding(24.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(Modifier.size(28.dp))
                    Spacer(Modifier.width(16.dp))
                    Text(label, style = MaterialTheme.typography.titleMedium)
                }
            }
        }
        // "Opening…" overlay with the item's name
        state.opening?.let { name ->
            Box(Modifier.fillMaxSize().background(Color(0x88000000)), contentAlignment = Alignment.Center) {
                // When busy and opening are both set, this panel is drawn above the busy one.
                Row(
                    Modifier.background(surfaceDark, RoundedCornerShape(14.dp)).padding(horizontal = 28.dp, vertical = 20.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(Modifier.size(30.dp), strokeWidth = 3.dp)
                    Spacer(Modifier.width(18.dp))
                    Column {
                        Text(tr("Opening…"), style = MaterialTheme.typography.titleMedium)
                        // A long item name is cut to one line with an ellipsis at 360 dp.
                        Text(
                            name,
                            Modifier.widthIn(max = 360.dp),
                            color = textSecondary,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        }
        // A non-null message shows the dialog; dismissing it or pressing OK both set message to
        // null, which removes the dialog on the next recomposition.
        state.message?.let { msg ->
            AlertDialog(
                onDismissRequest = { state.message = null },
                confirmButton = { TextButton(onClick = { state.message = null }) { Text(tr("OK")) } },
                text = { Column { Text(msg) } },
            )
        }
    }
}
