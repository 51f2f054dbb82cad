/*
 * Counts, on each invoke, the database's channels of one playlist and content type per category
 * id, returning one CategoryCount per id found.
 */
package com.custom.iptvplayer.data.local

import com.custom.iptvplayer.data.local.dao.CategoryCount
import com.custom.iptvplayer.data.model.ContentType

internal class AllCategoryCountsSupplier(
    private val database: AppDatabase,
    private val playlistId: Long,
    private val type: ContentType
) : Function0<List<CategoryCount>> {
    /**
     * Categories that have no channels get no entry.
     */
    override fun invoke(): List<CategoryCount> = database.channels
        .asSequence()
        .filter { it.playlistId == playlistId && it.contentType == type }
        .groupingBy { it.categoryId }
        .eachCount()
        .map { CategoryCount(it.key, it.value) }
}
