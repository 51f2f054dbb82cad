/*
 * Handles a click on a guide program: it records the chosen channel and program in shared state,
 * and starts the channel when that program is airing now.
 */
package com.custom.iptvplayer.desktop.ui

import androidx.compose.runtime.MutableState
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.EpgProgram
import com.custom.iptvplayer.desktop.AppState

internal class GuideProgramSelect(
    val ch: Channel,
    val state: AppState,
    val selected: MutableState<Pair<Channel, EpgProgram>?>,
) : Function1<EpgProgram, Unit> {
    override fun invoke(prog: EpgProgram) {
        selected.value = ch to prog
        // Start is inclusive and end exclusive, so at a program's exact end time it is only
        // selected, not played.
        val t = System.currentTimeMillis()
        // A program that is airing right now starts playing the channel
        if (prog.startTimeMillis <= t && prog.endTimeMillis > t) watchFromGuide(state, ch)
    }
}
