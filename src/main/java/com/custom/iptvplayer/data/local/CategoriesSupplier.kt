/*
 * Supplies the visible categories of one playlist and content type, reading the database anew on
 * each call.
 */
package com.custom.iptvplayer.data.local

import com.custom.iptvplayer.data.model.Category
import com.custom.iptvplayer.data.model.ContentType
import kotlin.comparisons.compareBy

internal class CategoriesSupplier(
    private val database: AppDatabase,
    private val playlistId: Long,
    private val type: ContentType
) : Function0<List<Category>> {
    // Same as AllCategoriesSupplier, but leaves out hidden categories.
    override fun invoke(): List<Category> = database.categories
        .filter {
            // The && short-circuits, so isHidden runs only for categories that already match the
            // playlist and type.
            it.playlistId == playlistId &&
                it.contentType == type &&
                !database.isHidden(it.playlistId, it.contentType, it.categoryId)
        }
        .sortedWith(compareBy({ it.sortOrder }, { it.name }))
}
