/*
 * Zero-argument callback that runs watchFromGuide for its fixed app state and channel.
 */
package com.custom.iptvplayer.desktop.ui

import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.desktop.AppState

internal class WatchFromGuideAction(val state: AppState, val ch: Channel) : Function0<Unit> {
    override fun invoke() = watchFromGuide(state, ch)
}
