/*
 * Bridges VLC media player events into Compose state. Each callback posts its update to the Swing
 * event thread with invokeLater, so the shared holders are written only on that thread and never
 * directly from VLC's callback thread. Playback start clears errors and buffering, then calls the
 * reveal callback 1.5 seconds later. An error hides the video and sets a translated message.
 */
package com.custom.iptvplayer.desktop.ui

import androidx.compose.runtime.MutableState
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.desktop.AppState
import com.custom.iptvplayer.util.tr
import javax.swing.SwingUtilities
import javax.swing.Timer
import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter

internal class PlayerListener(
    private val playing: MutableState<Boolean>,
    private val buffering: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val revealRef: RevealRef,
    private val loadPct: MutableState<Int>,
    private val time: MutableState<Long>,
    private val length: MutableState<Long>,
    private val state: AppState,
    private val channel: MutableState<Channel>,
) : MediaPlayerEventAdapter() {
    /**
     * The one-shot Swing Timer fires on the event thread after 1500 ms and reads revealRef.value
     * only then, so a callback swapped in meanwhile is the one called.
     */
    override fun playing(mediaPlayer: MediaPlayer) { SwingUtilities.invokeLater { playing.value = true; buffering.value = false; error.value = null; Timer(1500) { revealRef.value(true) }.apply { isRepeats = false }.start() } }
    override fun videoOutput(mediaPlayer: MediaPlayer, newCount: Int) { if (newCount > 0) SwingUtilities.invokeLater { revealRef.value(true) } }
    override fun paused(mediaPlayer: MediaPlayer) { SwingUtilities.invokeLater { playing.value = false } }
    override fun stopped(mediaPlayer: MediaPlayer) { SwingUtilities.invokeLater { playing.value = false } }
    /**
     * newCache is a percentage: 42.7 sets buffering true and loadPct 42, and exactly 100 ends
     * buffering.
     */
    override fun buffering(mediaPlayer: MediaPlayer, newCache: Float) { SwingUtilities.invokeLater { buffering.value = newCache < 100f; loadPct.value = newCache.toInt() } }
    override fun timeChanged(mediaPlayer: MediaPlayer, newTime: Long) { SwingUtilities.invokeLater { time.value = newTime } }
    override fun lengthChanged(mediaPlayer: MediaPlayer, newLength: Long) { SwingUtilities.invokeLater { length.value = newLength } }
    /**
     * Only for non-live media is progress saved, with length passed for both values.
     */
    override fun finished(mediaPlayer: MediaPlayer) { SwingUtilities.invokeLater { playing.value = false; if (!channel.value.isLiveType) state.saveProgress(channel.value, length.value, length.value) } }
    override fun error(mediaPlayer: MediaPlayer) { SwingUtilities.invokeLater { buffering.value = false; revealRef.value(false); error.value = tr("This channel or video couldn't be played. It may be offline, or your provider may allow fewer screens at once.") } }
}
