/*
 * Draws the player's bottom control bar: a seek row for non-live content with a known length, then
 * a row of transport buttons, the title with a status line, a volume slider and a fullscreen
 * toggle. All playback state arrives as MutableState holders shared with the caller. The bar reads
 * them to decide what to show and writes them when a button switches channel, retries, resumes or
 * pauses, then sends the matching vlcj command to the EmbeddedMediaPlayer. Any pointer move over
 * the bar stamps lastMove with the wall-clock time.
 */
package com.custom.iptvplayer.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.composables.icons.lucide.ChevronLeft
import com.composables.icons.lucide.ChevronsLeft
import com.composables.icons.lucide.ChevronsRight
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Maximize
import com.composables.icons.lucide.Pause
import com.composables.icons.lucide.Play
import com.composables.icons.lucide.RotateCcw
import com.composables.icons.lucide.Square
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.desktop.AppState
import com.custom.iptvplayer.desktop.NativeVideo
import com.custom.iptvplayer.desktop.surfaceDark
import com.custom.iptvplayer.desktop.textSecondary
import com.custom.iptvplayer.desktop.toggleFullscreen
import com.custom.iptvplayer.util.tr

import uk.co.caprica.vlcj.player.base.MediaPlayerEventListener
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer
import com.custom.iptvplayer.desktop.Screen

// ---------------------------------------------------------------------------
// Control bar: seek + transport + volume.
// ---------------------------------------------------------------------------

@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun PlayerControls(
    channel: MutableState<Channel>,
    playing: MutableState<Boolean>,
    liveStopped: MutableState<Boolean>,
    handedOff: MutableState<Boolean>,
    revealRef: RevealRef,
    buffering: MutableState<Boolean>,
    time: MutableState<Long>,
    length: MutableState<Long>,
    loadPct: MutableState<Int>,
    volume: MutableState<Int>,
    error: MutableState<String?>,
    lastMove: MutableState<Long>,
    player: EmbeddedMediaPlayer,
    state: AppState,
    video: NativeVideo,
    liveList: State<List<Channel>>,
    wasFullscreen: Boolean,
    listener: MediaPlayerEventListener,
) {
    // The channel is read once per recomposition, so every branch below uses the same channel even
    // while a click handler is replacing channel.value.
    val current = channel.value
    // The live flag decides which buttons appear: channel stepping for live, and stop, restart and
    // the seek row otherwise.
    val isLive = isLiveType(current)
    // Record the time of the last mouse move over the bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(surfaceDark)
            .onPointerEvent(
                PointerEventType.Move,
                onEvent = remember<AwaitPointerEventScope.(PointerEvent) -> Unit> {
                    { lastMove.value = System.currentTimeMillis() }
                },
            )
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        // Seek bar (VOD only)
        if (!isLive && length.value > 0L) {
            // The seek row is hidden while length is 0, which is the value the channel-switch
            // handlers set before the new media reports its own length.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Elapsed time on the left and total length on the right, both passed through fmt.
                Text(fmt(time.value), color = textSecondary, style = MaterialTheme.typography.labelMedium)
                // The time is clamped into the slider range, so time 5000 with length 3000 shows
                // the thumb at 3000. Each drag step seeks the player at once to the truncated
                // float value.
                Slider(
                    value = time.value.toFloat().coerceIn(0f, length.value.toFloat()),
                    onValueChange = { v -> player.controls().setTime(v.toLong()) },
                    modifier = Modifier.weight(1f).padding(horizontal = 10.dp),
                    valueRange = 0f..length.value.toFloat(),
                )
                Text(fmt(length.value), color = textSecondary, style = MaterialTheme.typography.labelMedium)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Back
            IconButton(onClick = {
                when {
                    // In fullscreen, Back only leaves fullscreen and restores the layout, so the
                    // user stays on the player screen.
                    state.fullscreen -> video.exitFullscreen(player, restoreLayout = true)
                    else -> {
                        // wasFullscreen is passed in from outside. Here fullscreen is exited
                        // without restoring the layout, because the screen is about to change.
                        if (wasFullscreen) video.exitFullscreen(player, restoreLayout = false)
                        // The listener is detached before stopping, so events caused by the stop
                        // are not delivered to this screen's state after it is gone.
                        player.events().removeMediaPlayerEventListener(listener)
                        // Back to the guide, a live channel plays on in its corner preview; anything
                        // else is stopped and released when the player screen leaves.
                        handedOff.value = isLive && state.backStack.lastOrNull() == Screen.Guide
                        if (handedOff.value) state.preview = AppState.Preview(player, video, current)
                        state.back()
                    }
                }
            }) { Icon(Lucide.ChevronLeft, null, tint = Color.White) }
            // The live list is looked up by channel id. If the current channel is missing,
            // indexOfFirst gives -1, and both buttons then do nothing.
            if (isLive) {
                // Previous live channel
                IconButton(onClick = {
                    val list = liveList.value
                    val idx = list.indexOfFirst { it.id == channel.value.id }
                    val prevC = if (idx > 0) list[idx - 1] else null
                    prevC?.let {
                        // Only idx greater than 0 reaches here, so on the first channel (idx 0)
                        // the previous button has no effect. Every per-stream field is reset
                        // before play so the status line shows loading instead of the old
                        // channel's error, time or pause.
                        channel.value = it
                        error.value = null
                        buffering.value = true
                        time.value = 0L
                        length.value = 0L
                        liveStopped.value = false
                        loadPct.value = 0
                        revealRef.lastReveal = 0L
                        // The URL comes from AppState for the chosen channel, and playing it
                        // replaces the current media on the same player.
                        player.media().play(state.streamUrl(it))
                    }
                }) { Icon(Lucide.ChevronsLeft, null, tint = Color.White) }
                // Next live channel
                IconButton(onClick = {
                    val list = liveList.value
                    val idx = list.indexOfFirst { it.id == channel.value.id }
                    val nextC = if (idx >= 0 && idx + 1 < list.size) list[idx + 1] else null
                    nextC?.let {
                        // Only runs when idx is at least 0 and idx + 1 is below the list size, so
                        // on the last channel the button does nothing. It applies the same reset
                        // as the previous button.
                        channel.value = it
                        error.value = null
                        buffering.value = true
                        time.value = 0L
                        length.value = 0L
                        liveStopped.value = false
                        loadPct.value = 0
                        revealRef.lastReveal = 0L
                        player.media().play(state.streamUrl(it))
                    }
                }) { Icon(Lucide.ChevronsRight, null, tint = Color.White) }
            } else {
                // VOD: stop playback.
                IconButton(onClick = {
                    player.controls().stop()
                }) { Icon(Lucide.Square, null, tint = Color.White) }
            }
            // Play/pause
            FilledIconButton(
                onClick = {
                    if (error.value != null) {
                        // First case: an error is showing. The error is cleared and playback is
                        // opened again, with buffering set so the status line reads
                        // loading.
                        revealRef.lastReveal = 0L
                        liveStopped.value = false
                        error.value = null
                        playing.value = true
                        buffering.value = true
                        player.media().play(state.streamUrl(channel.value))
                    } else if (liveStopped.value) {
                        // Second case: a live stream that was stopped. The pause flag is cleared
                        // and playback resumes.
                        revealRef.lastReveal = 0L
                        liveStopped.value = false
                        playing.value = true
                        buffering.value = true
                        player.controls().play()
                        // Snap to live by re-seeking to the max.
                        player.controls().setTime(Long.MAX_VALUE / 2)
                    } else {
                        // Third case: a plain toggle. The player command is picked from the old
                        // value of playing, and only then is the flag inverted, so the icon
                        // follows on the next recomposition.
                        if (playing.value) player.controls().pause() else player.controls().play()
                        playing.value = !playing.value
                    }
                },
            ) {
                // The icon reflects the playing flag, not the player's own state.
                Icon(
                    if (playing.value) Lucide.Pause else Lucide.Play,
                    null, tint = Color.White,
                )
            }
            // VOD: restart button
            if (!isLive) {
                // Restart seeks to 0 without changing the playing flag.
                IconButton(onClick = { player.controls().setTime(0) }) { Icon(Lucide.RotateCcw, null, tint = Color.White) }
            }

            Spacer(Modifier.width(8.dp))
            // The weighted column takes all the space left over, pushing the volume and fullscreen
            // controls to the right edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(current.name, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The status line uses the first matching case in order: error, then stopped live,
                // then buffering, then the live programme text. For non-live content with none of
                // these set, no status line is drawn.
                val sub = when {
                    error.value != null -> error.value
                    liveStopped.value -> tr("Paused - press play to watch live again")
                    buffering.value -> tr("Loading…")
                    isLive -> liveNow(state, current)
                    else -> null
                }
                // The text turns the error colour only while an error exists, and is cut to two
                // lines with an ellipsis.
                sub?.let { Text(it, color = if (error.value != null) Color(0xFFFF8A80) else textSecondary, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis) }
            }
            // Volume
            Icon(Icons.AutoMirrored.Filled.VolumeUp, null, tint = textSecondary)
            // The volume goes from 0 to 150 and is truncated to an integer, so dragging to 120.7
            // stores and applies 120. Both the shared state and the player are updated on every
            // change.
            Slider(
                value = volume.value.toFloat(),
                onValueChange = { v -> volume.value = v.toInt(); player.audio().setVolume(v.toInt()) },
                modifier = Modifier.width(140.dp),
                valueRange = 0f..150f,
            )
            // Fullscreen toggle
            IconButton(onClick = { toggleFullscreen() }) { Icon(Lucide.Maximize, null, tint = Color.White) }
        }
    }
}
