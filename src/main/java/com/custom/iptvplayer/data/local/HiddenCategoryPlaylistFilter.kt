/*
 * Predicate true for HiddenCategory entries whose playlist id equals the one captured at
 * construction.
 */
package com.custom.iptvplayer.data.local

import com.custom.iptvplayer.data.model.HiddenCategory

internal class HiddenCategoryPlaylistFilter(private val playlistId: Long) : Function1<HiddenCategory, Boolean> {
    override fun invoke(it: HiddenCategory): Boolean = it.playlistId == playlistId
}
