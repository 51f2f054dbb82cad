package com.custom.iptvplayer.desktop

import com.custom.iptvplayer.data.model.ContentType
import com.custom.iptvplayer.data.model.Playlist

// Combines the inputs the category list depends on.
internal suspend fun categoriesKey(
    playlist: Playlist?,
    type: ContentType,
): Pair<Playlist?, ContentType> = playlist to type
