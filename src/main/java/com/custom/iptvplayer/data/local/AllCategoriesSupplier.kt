/*
 * Lists, on every invoke, the database's categories for one playlist and content type, sorted by
 * sortOrder with name breaking ties.
 */
package com.custom.iptvplayer.data.local

import com.custom.iptvplayer.data.model.Category
import com.custom.iptvplayer.data.model.ContentType
import kotlin.comparisons.compareBy

internal class AllCategoriesSupplier(
    private val database: AppDatabase,
    private val playlistId: Long,
    private val type: ContentType
) : Function0<List<Category>> {
    override fun invoke(): List<Category> = database.categories
        .filter { it.playlistId == playlistId && it.contentType == type }
        .sortedWith(compareBy({ it.sortOrder }, { it.name }))
}
