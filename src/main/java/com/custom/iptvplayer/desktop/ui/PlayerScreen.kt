/*
 * The player screen: VLC draws into NativeVideo's window placed over this screen's video area,
 * and PlayerControls sit in its overlay window along the bottom while the mouse moves. VLC events
 * reach the shared states through PlayerListener. Leaving saves a movie's or episode's position
 * and releases the player, unless it was handed to the guide's corner preview.
 */
package com.custom.iptvplayer.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowState
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.ContentType
import com.custom.iptvplayer.desktop.AppState
import com.custom.iptvplayer.desktop.NativeVideo
import com.custom.iptvplayer.desktop.Screen
import com.custom.iptvplayer.desktop.Vlc
import com.custom.iptvplayer.desktop.Win
import com.custom.iptvplayer.util.tr
import javax.swing.SwingUtilities
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer

/** Live channels have no length, no seek bar and no resume point. */
internal val Channel.isLiveType: Boolean get() = contentType == ContentType.LIVE

@JvmName("isLive")
internal fun isLiveType(c: Channel): Boolean = c.isLiveType

/** 65_000 ms is "1:05", 3_725_000 ms is "1:02:05". */
internal fun fmt(ms: Long): String {
    val s = (ms / 1000).coerceAtLeast(0)
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

/** "Now: <title>" for a live channel whose guide lists what is airing, else null. */
internal fun liveNow(state: AppState, c: Channel): String? =
    c.epgChannelId?.let { state.nowPlaying.value[it] }?.let { "${tr("Now:")} ${it.title}" }

/** Leaves the monitor-covering window; the video area follows the layout that comes back. */
internal fun NativeVideo.exitFullscreen(player: EmbeddedMediaPlayer, restoreLayout: Boolean) {
    SwingUtilities.invokeLater { Win.changeFullscreen(false) }
    if (restoreLayout) reveal(player.status().isPlaying)
}

@Composable
fun PlayerScreen(state: AppState, screen: Screen.Player, windowState: WindowState) {
    val factory = Vlc.factory
    val owner = state.window
    if (factory == null || owner == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(Vlc.problem ?: tr("The video player couldn't start."), Modifier.padding(24.dp))
                OutlinedButton(onClick = { state.back() }) { Text(tr("Back")) }
            }
        }
        return
    }
    val preview = state.preview.takeIf { screen.fromPreview }
    val lastMove = remember { mutableStateOf(System.currentTimeMillis()) }
    val channel = remember { mutableStateOf(screen.channel) }
    val length = remember { mutableStateOf(0L) }
    val time = remember { mutableStateOf(0L) }
    val liveStopped = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val handedOff = remember { mutableStateOf(false) }
    val buffering = remember { mutableStateOf(preview == null) }
    val loadPct = remember { mutableStateOf(0) }
    val playing = remember { mutableStateOf(preview != null) }
    val volume = remember { mutableStateOf(100) }
    val revealRef = remember { RevealRef() }
    val liveList = state.items.collectAsState()
    val wasFullscreen = remember { Win.fullscreen }
    val player = remember {
        preview?.player ?: (state.preparedPlayer?.also { state.preparedPlayer = null }
            ?: factory.mediaPlayers().newEmbeddedMediaPlayer())
    }
    val video = remember {
        preview?.video ?: NativeVideo(owner, factory, player, {}, TogglePauseDefault, DoubleClickFullscreenToggle)
    }
    val listener = remember {
        PlayerListener(playing, buffering, error, revealRef, loadPct, time, length, state, channel)
    }
    DisposableEffect(Unit) {
        video.onMouseMove = { lastMove.value = System.currentTimeMillis() }
        video.onDoubleClick = DoubleClickFullscreenToggle
        video.onClick = TogglePauseDefault
        revealRef.value = { on -> if (on) revealRef.lastReveal = System.currentTimeMillis(); video.reveal(on) }
        player.events().addMediaPlayerEventListener(listener)
        if (preview != null) video.reveal(true)
        onDispose {
            player.events().removeMediaPlayerEventListener(listener)
            val c = channel.value
            // Leaving part-way keeps the resume point; saveProgress drops a finished item.
            if (!c.isLiveType) state.saveProgress(c, time.value, length.value)
            if (handedOff.value || preview != null) {
                // Playing on in the guide's corner: no controls there, and a click on the picture
                // goes full screen.
                video.showOverlay(false, 0)
                video.onClick = { state.watchPreviewFullscreen() }
            } else {
                video.dispose()
                Thread { runCatching { player.controls().stop() }; runCatching { player.release() } }.start()
            }
        }
    }
    LaunchedEffect(Unit) {
        if (preview != null) return@LaunchedEffect
        // VLC needs the video window on screen (placed by the layout below) before it can play.
        while (!video.isShowing) delay(50)
        val start = screen.startMs / 1000
        player.media().play(state.streamUrl(screen.channel), ":http-user-agent=VLC/3.0.20 LibVLC/3.0.20",
            *(if (start > 0) arrayOf(":start-time=$start") else emptyArray()))
    }
    PlayerScreenContent(
        MaterialTheme.colorScheme, lastMove, channel, length, time, player, state, wasFullscreen, video,
        liveStopped, error, handedOff, listener, liveList, revealRef, buffering, loadPct, playing, volume,
    )()
}

/** The screen's layout: a black video area whose place on the window the native video follows. */
internal class PlayerScreenInner(
    private val lastMove: MutableState<Long>,
    private val channel: MutableState<Channel>,
    private val length: MutableState<Long>,
    private val time: MutableState<Long>,
    private val player: EmbeddedMediaPlayer,
    private val state: AppState,
    private val wasFullscreen: Boolean,
    private val video: NativeVideo,
    private val liveStopped: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val handedOff: MutableState<Boolean>,
    private val listener: PlayerListener,
    private val liveList: State<List<Channel>>,
    private val revealRef: RevealRef,
    private val buffering: MutableState<Boolean>,
    private val loadPct: MutableState<Int>,
    private val playing: MutableState<Boolean>,
    private val volume: MutableState<Int>,
) {
    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    operator fun invoke() {
        val density = LocalDensity.current.density
        // The overlay is a composition of its own, so it is handed the app's colours.
        val scheme = MaterialTheme.colorScheme
        val content = LocalContentColor.current
        LaunchedEffect(Unit) {
            video.setOverlay {
                MaterialTheme(scheme) {
                    CompositionLocalProvider(LocalContentColor provides content) {
                    PlayerControls(channel, playing, liveStopped, handedOff, revealRef, buffering, time, length, loadPct,
                        volume, error, lastMove, player, state, video, liveList, wasFullscreen, listener)
                    }
                }
            }
        }
        // The controls show while the mouse moved in the last three seconds, or while not playing.
        LaunchedEffect(Unit) {
            while (true) {
                val show = !playing.value || buffering.value || error.value != null ||
                    System.currentTimeMillis() - lastMove.value < 3000
                video.showOverlay(show, (112 * density).roundToInt())
                video.setPointerVisible(show)
                delay(250)
            }
        }
        Box(
            Modifier.fillMaxSize().background(Color.Black)
                .onPointerEvent(PointerEventType.Move) { lastMove.value = System.currentTimeMillis() }
                .onGloballyPositioned { c ->
                val p = c.positionInWindow()
                video.place((p.x / density).roundToInt(), (p.y / density).roundToInt(),
                    (c.size.width / density).roundToInt(), (c.size.height / density).roundToInt())
            },
            contentAlignment = Alignment.Center,
        ) {
            // Under the video window: what the user sees until the picture arrives, or instead of it.
            Text(error.value ?: if (buffering.value) tr("Loading…") else channel.value.name, color = Color.White)
        }
    }
}
