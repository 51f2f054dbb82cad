/*
 * Selector returning an episode's episodeNum as a nullable comparable key.
 */
package com.custom.iptvplayer.data.repository

import com.custom.iptvplayer.data.model.Episode

private object EpisodeNumberSelector : (Episode) -> Comparable<*>? {
    override fun invoke(it: Episode) = it.episodeNum
}
