/*
 * Counts the visible channels of one content type across several playlists, grouped by the value
 * the DAO's category index gives each channel, so matching categories from different playlists
 * merge into one count.
 */
package com.custom.iptvplayer.data.local

import com.custom.iptvplayer.data.local.AppDatabase.ChannelDaoImpl
import com.custom.iptvplayer.data.local.dao.CategoryCount
import com.custom.iptvplayer.data.model.ContentType

internal class MergedCategoryCounts(
    private val dao: ChannelDaoImpl,
    private val ids: List<Long>,
    private val type: ContentType,
    private val database: AppDatabase,
) : () -> List<CategoryCount> {
    /**
     * A channel whose (playlistId, categoryId) pair is absent from the index is dropped. Equal
     * index values merge, so two playlists each holding one such channel yield one CategoryCount
     * of 2.
     */
    override fun invoke(): List<CategoryCount> =
        dao.categoryNameIndex(ids.toSet(), type).let { index ->
            database.channels.asSequence()
                .filter { it.playlistId in ids && it.contentType == type && database.visible(it) }
                .mapNotNull { index[it.playlistId to it.categoryId] }
                .groupingBy { it }
                .eachCount()
        }.map { CategoryCount(it.key, it.value) }
}
