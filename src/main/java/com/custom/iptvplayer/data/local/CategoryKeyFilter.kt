/*
 * Predicate true when a category's triple of playlist id, category id and content type is in the
 * given set; all three parts must match.
 */
package com.custom.iptvplayer.data.local

import com.custom.iptvplayer.data.model.Category
import com.custom.iptvplayer.data.model.ContentType

internal class CategoryKeyFilter(private val keys: HashSet<Triple<Long, String, ContentType>>) : Function1<Category, Boolean> {
    override fun invoke(it: Category): Boolean = keys.contains(Triple(it.playlistId, it.categoryId, it.contentType))
}
