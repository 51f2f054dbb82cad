package com.custom.iptvplayer.desktop

import com.custom.iptvplayer.data.model.Playlist

/**
 * Pair the playlists with the search query trimmed of surrounding whitespace.
 */
internal suspend fun pairWithTrimmedQuery(ps: List<Playlist>, q: String): Pair<List<Playlist>, String> =
    ps to q.trim()
