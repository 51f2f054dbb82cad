/*
 * Maps a Category to its categoryId, for use as a list key.
 */
package com.custom.iptvplayer.desktop.ui

import com.custom.iptvplayer.data.model.Category

private object CategoryIdKey : (Category) -> Any {
    override fun invoke(cat: Category) = cat.categoryId
}
