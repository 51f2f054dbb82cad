/*
 * Builds an embedded media player from Vlc.factory and stores it on the state, catching any
 * exception in the Result.
 */
package com.custom.iptvplayer.desktop

import kotlinx.coroutines.CoroutineScope

/**
 * Creates the embedded media player ahead of playback and stores it on the
 * state. Any failure is returned in the result.
 */
internal class PlayerPreparer(
    private val state: AppState,
) {
    suspend operator fun invoke(scope: CoroutineScope): Result<Unit> = scope.runCatching {
        val factory = Vlc.factory
        // A null factory stores null and still returns success.
        state.preparedPlayer = factory?.mediaPlayers()?.newEmbeddedMediaPlayer()
    }
}
