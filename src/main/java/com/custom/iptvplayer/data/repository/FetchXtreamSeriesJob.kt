/*
 * Wraps fetchXtreamSeries, passing the playlist and URL builder through unchanged and returning
 * its channel and category lists as they are.
 */
package com.custom.iptvplayer.data.repository

import com.custom.iptvplayer.data.model.Category
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.Playlist
import com.custom.iptvplayer.data.remote.XtreamUrlBuilder

private suspend fun PlaylistRepository.fetchXtreamSeriesJob(
    playlist: Playlist, builder: XtreamUrlBuilder
): Pair<List<Channel>, List<Category>> {
    return fetchXtreamSeries(playlist, builder)
}
