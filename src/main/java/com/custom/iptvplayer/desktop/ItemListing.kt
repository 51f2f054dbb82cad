package com.custom.iptvplayer.desktop

import com.custom.iptvplayer.data.model.ContentType
import com.custom.iptvplayer.data.model.Playlist

// Combines the inputs the item list depends on.
internal suspend fun itemsKey(
    playlist: Playlist?,
    type: ContentType,
    category: String,
    query: String,
): List<Any?> = listOf(playlist, type, category, query)
