package com.custom.iptvplayer.desktop

import com.custom.iptvplayer.data.model.ContentType
import com.custom.iptvplayer.data.model.Playlist

// Combines the inputs the category counts depend on.
internal suspend fun countsKey(
    playlist: Playlist?,
    type: ContentType,
): Pair<Playlist?, ContentType> = playlist to type
