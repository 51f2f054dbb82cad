/*
 * Maps an episode to its id, for use as a list item key.
 */
package com.custom.iptvplayer.desktop.ui

import com.custom.iptvplayer.data.model.Episode

private class SeriesScreenEpisodeKey {
    operator fun invoke(episode: Episode) = episode.id
}
