/*
 * Click callback holding a state and channel; each invocation runs watchFromGuide with both.
 */
package com.custom.iptvplayer.desktop.ui

import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.desktop.AppState

internal class WatchFromGuideOnClick(val state: AppState, val ch: Channel) : Function0<Unit> {
    override fun invoke() = watchFromGuide(state, ch)
}
