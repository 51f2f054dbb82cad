/*
 * Exposes channels, categories, favourites and hidden-category settings as Flow streams and
 * suspend calls, each passed straight to db.channelDao() with no caching or reshaping.
 * Single-playlist reads default the content type to LIVE, while the multi-playlist and manager
 * reads require it explicitly. The only shared state is the AppDatabase given to the constructor.
 * Writes go through setHidden and toggleFavorite, and observeHidden returns the same
 * HiddenCategory row type that setHidden builds.
 */
package com.custom.iptvplayer.data.repository

import com.custom.iptvplayer.data.local.AppDatabase
import com.custom.iptvplayer.data.local.dao.CategoryCount
import com.custom.iptvplayer.data.local.dao.CategoryNameRow
import com.custom.iptvplayer.data.local.dao.MergedCategoryRow
import com.custom.iptvplayer.data.model.Category
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.ContentType
import com.custom.iptvplayer.data.model.HiddenCategory
import kotlinx.coroutines.flow.Flow

class ChannelRepository(private val db: AppDatabase) {

    /**
     * Callers that omit type get ContentType.LIVE, as with the other single-playlist reads that
     * declare a default.
     */
    fun observeChannels(playlistId: Long, type: ContentType = ContentType.LIVE): Flow<List<Channel>> =
        db.channelDao().observeChannels(playlistId, type)

    fun observeChannelsInCategory(playlistId: Long, categoryId: String, type: ContentType = ContentType.LIVE): Flow<List<Channel>> =
        db.channelDao().observeChannelsInCategory(playlistId, categoryId, type)

    fun observeCategories(playlistId: Long, type: ContentType = ContentType.LIVE): Flow<List<Category>> =
        db.channelDao().observeCategories(playlistId, type)

    fun observeCategoryCounts(playlistId: Long, type: ContentType = ContentType.LIVE): Flow<List<CategoryCount>> =
        db.channelDao().observeCategoryCounts(playlistId, type)

    fun observeFavoriteCount(playlistId: Long, type: ContentType = ContentType.LIVE): Flow<Int> =
        db.channelDao().observeFavoriteCount(playlistId, type)

    fun observeFavorites(playlistId: Long, type: ContentType = ContentType.LIVE): Flow<List<Channel>> =
        db.channelDao().observeFavorites(playlistId, type)

    /**
     * Unlike search below, this takes no ContentType, so the DAO query gets only the playlist id
     * and the text.
     */
    fun searchAll(playlistId: Long, query: String): Flow<List<Channel>> =
        db.channelDao().searchAll(playlistId, query)

    /**
     * Takes a list of playlist ids instead of one, and likewise has no type filter.
     */
    fun searchAcross(playlistIds: List<Long>, query: String): Flow<List<Channel>> =
        db.channelDao().searchAcross(playlistIds, query)

    // Merged reads: span several playlists at once.
    fun observeMergedCategories(ids: List<Long>, activeId: Long, type: ContentType): Flow<List<MergedCategoryRow>> =
        db.channelDao().observeMergedCategories(ids, activeId, type)

    /**
     * Unlike the merged category and channel reads, the counts take no activeId.
     */
    fun observeMergedCategoryCounts(ids: List<Long>, type: ContentType): Flow<List<CategoryCount>> =
        db.channelDao().observeMergedCategoryCounts(ids, type)

    /**
     * The category is picked by name, not by the categoryId that observeChannelsInCategory uses.
     */
    fun observeChannelsInMergedCategory(
        ids: List<Long>, activeId: Long, name: String, type: ContentType,
    ): Flow<List<Channel>> = db.channelDao().observeChannelsInMergedCategory(ids, activeId, name, type)

    fun observeChannelsAcross(ids: List<Long>, activeId: Long, type: ContentType): Flow<List<Channel>> =
        db.channelDao().observeChannelsAcross(ids, activeId, type)

    fun observeFavoritesAcross(ids: List<Long>, type: ContentType): Flow<List<Channel>> =
        db.channelDao().observeFavoritesAcross(ids, type)

    fun observeFavoriteCountAcross(ids: List<Long>, type: ContentType): Flow<Int> =
        db.channelDao().observeFavoriteCountAcross(ids, type)

    fun observeCategoryNames(ids: List<Long>): Flow<List<CategoryNameRow>> =
        db.channelDao().observeCategoryNames(ids)

    // Manager reads: ALL categories (incl. hidden).
    fun observeAllCategories(playlistId: Long, type: ContentType): Flow<List<Category>> =
        db.channelDao().observeAllCategories(playlistId, type)

    fun observeAllCategoryCounts(playlistId: Long, type: ContentType): Flow<List<CategoryCount>> =
        db.channelDao().observeAllCategoryCounts(playlistId, type)

    fun observeHidden(playlistId: Long, type: ContentType): Flow<List<HiddenCategory>> =
        db.channelDao().observeHidden(playlistId, type)

    /**
     * For example, ids {"a", "b"} with hidden = true build two rows and pass both to hide in one
     * call.
     */
    suspend fun setHidden(playlistId: Long, type: ContentType, categoryIds: Collection<String>, hidden: Boolean) {
        val rows = categoryIds.map { HiddenCategory(playlistId, type, it) }
        // Returning early on empty input means neither hide nor unhide is called, so an empty
        // collection does nothing.
        if (rows.isEmpty()) return
        // The same rows go to hide or unhide, so unhiding must use the same playlistId and type
        // that were used to hide.
        if (hidden) db.channelDao().hide(rows) else db.channelDao().unhide(rows)
    }

    fun search(playlistId: Long, query: String, type: ContentType = ContentType.LIVE): Flow<List<Channel>> =
        db.channelDao().search(playlistId, query, type)

    /**
     * Despite the name, this sets the given value rather than flipping it, so calling it twice
     * with true leaves the channel a favourite.
     */
    suspend fun toggleFavorite(id: Long, isFavorite: Boolean) {
        db.channelDao().setFavorite(id, isFavorite)
    }

    /**
     * The result is nullable, so callers must handle an id with no matching channel.
     */
    suspend fun getById(id: Long): Channel? = db.channelDao().getById(id)
}
