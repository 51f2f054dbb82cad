/*
 * Builds a playable Channel from a series and one of its episodes and passes it to AppState.open;
 * identity fields come from the series, and the stream comes from the episode.
 */
package com.custom.iptvplayer.desktop.ui

import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.ContentType
import com.custom.iptvplayer.data.model.Episode
import com.custom.iptvplayer.desktop.AppState

internal class SeriesScreenOpenEpisode(
    private val state: AppState,
    private val series: Channel,
    private val episode: Episode,
) {
    operator fun invoke() {
        state.open(
            Channel(
                id = series.id,
                playlistId = series.playlistId,
                streamId = episode.id,
                name = "${series.name} · S${episode.season}E${episode.episodeNum} ${episode.title}".trim(),
                logoUrl = series.logoUrl,
                streamUrl = episode.streamUrl,
                categoryId = series.categoryId,
                contentType = ContentType.SERIES,
            ),
        )
    }
}
