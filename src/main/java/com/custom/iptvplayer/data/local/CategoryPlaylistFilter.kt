/*
 * Predicate true for categories whose playlist id equals the one captured at construction.
 */
package com.custom.iptvplayer.data.local

import com.custom.iptvplayer.data.model.Category

internal class CategoryPlaylistFilter(private val playlistId: Long) : Function1<Category, Boolean> {
    override fun invoke(it: Category): Boolean = it.playlistId == playlistId
}
