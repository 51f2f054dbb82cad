/*
 * Predicate that accepts a watch-history entry only when it belongs to playlistId.
 */
package com.custom.iptvplayer.data.local

import com.custom.iptvplayer.data.model.WatchHistory

internal class HistoryOfPlaylist(val playlistId: Long) : (WatchHistory) -> Boolean {
    override fun invoke(entry: WatchHistory): Boolean = entry.playlistId == playlistId
}
