/*
 * Picks where a channel should start, opens the player with that position and the current screen,
 * and clears the opening marker even if this fails.
 */
package com.custom.iptvplayer.desktop

import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.ContentType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Open a channel in the player, resuming VOD at the saved position (if not finished). */
internal suspend fun openChannel(c: Channel, appState: AppState) {
    try {
        val resume = if (c.contentType != ContentType.LIVE) {
            val saved = appState.history.get(c.streamUrl)
            // Being within the last minute counts as finished. For example, with duration
            // 3_600_000 and position 3_550_000, the position reaches 3_540_000, so resume is null
            // and playback starts at 0.
            if (saved == null) 0L
            else if (saved.durationMs > 0 && saved.positionMs >= saved.durationMs - 60_000) null // finished → start over
            else saved.positionMs
        } else null
        // The embedded player is made off the UI thread, ahead of the player screen.
        withContext(Dispatchers.IO) { PlayerPreparer(appState)(this) }
        appState.go(Screen.Player(c, appState.screen, resume ?: 0L))
    } finally {
        appState.opening = null
    }
}
