/*
 * Predicate accepting a watch-history entry whose playlistId appears in playlistIds; an empty list
 * accepts nothing.
 */
package com.custom.iptvplayer.data.local

import com.custom.iptvplayer.data.model.WatchHistory

internal class HistoryOfPlaylists(val playlistIds: List<Long>) : (WatchHistory) -> Boolean {
    override fun invoke(entry: WatchHistory): Boolean = entry.playlistId in playlistIds
}
