/*
 * Wraps the player screen as a composable function object. Invoking it sets the default content
 * color to the scheme's onSurface, then composes PlayerScreenInner with every piece of shared
 * player state passed straight through. The MutableState holders belong to the caller and are the
 * same ones handed to PlayerListener, so VLC events and the inner UI read and write one set of
 * values.
 */
package com.custom.iptvplayer.desktop.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.desktop.AppState
import com.custom.iptvplayer.desktop.NativeVideo
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer

internal class PlayerScreenContent(
    private val colorScheme: ColorScheme,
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
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() = CompositionLocalProvider(LocalContentColor provides colorScheme.onSurface) {
        // Arguments are positional and several share a type (length and time are both
        // MutableState<Long>), so a swapped order would still compile; keep it matched to
        // PlayerScreenInner's parameters.
        PlayerScreenInner(lastMove, channel, length, time, player, state, wasFullscreen, video, liveStopped, error, handedOff, listener, liveList, revealRef, buffering, loadPct, playing, volume).invoke()
    }
}
