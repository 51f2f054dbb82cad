/*
 * Declares Room queries over the channels, categories and hidden_categories tables, for one
 * playlist or several at once. Writes clear channels and categories per playlist, toggle
 * favourites, and add or remove hidden_categories rows. Most reads then drop any channel or
 * category whose (playlistId, contentType, categoryId) triple appears in hidden_categories. The
 * observing queries also read hidden_categories, so Room re-emits them whenever hide or unhide
 * changes that table, and visibility changes reach collectors without a reload. The merged queries
 * collapse categories of the same name across playlists and put the active playlist's rows first.
 */
package com.custom.iptvplayer.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.custom.iptvplayer.data.model.Category
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.ContentType
import com.custom.iptvplayer.data.model.HiddenCategory
import kotlinx.coroutines.flow.Flow

/**
 * Channel + Category data access.
 *
 * All `observe*` queries return a [Flow] so the UI updates when data changes.
 */
@Dao
interface ChannelDao {

    // ---------- Channels ----------

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertChannels(channels: List<Channel>)

    /**
     * Removes only channel rows; the playlist's categories and hidden_categories entries are
     * cleared by their own calls, so a full reset needs all three.
     */
    @Query("DELETE FROM channels WHERE playlistId = :playlistId")
    suspend fun clearForPlaylist(playlistId: Long)

    /**
     * Room stores a Boolean as 0 or 1, which is why the favourite queries below test isFavorite =
     * 1. An unknown id updates nothing.
     */
    @Query("UPDATE channels SET isFavorite = :isFavorite WHERE id = :id")
    suspend fun setFavorite(id: Long, isFavorite: Boolean)

    @Query("SELECT * FROM channels WHERE id = :id")
    suspend fun getById(id: Long): Channel?

    /** All channels of a content type in a playlist.
     *  Excludes categories the user has hidden (see [HiddenCategory]). */
    @Query("""
        SELECT * FROM channels
        WHERE playlistId = :playlistId AND contentType = :type
        AND NOT EXISTS (SELECT 1 FROM hidden_categories h
            WHERE h.playlistId = channels.playlistId AND h.contentType = channels.contentType
            AND h.categoryId = channels.categoryId)
        ORDER BY channelNumber, name
    """)
    /**
     * The NOT EXISTS subquery must match all of playlistId, contentType and categoryId. Hiding a
     * category in one playlist or type therefore leaves same-id categories elsewhere visible.
     */
    fun observeChannels(playlistId: Long, type: ContentType): Flow<List<Channel>>

    /**
     * Unlike the other channel lists, this applies no hidden filter, so asking for a hidden
     * category by id still lists its channels.
     */
    @Query("""
        SELECT * FROM channels
        WHERE playlistId = :playlistId AND contentType = :type AND categoryId = :categoryId
        ORDER BY channelNumber, name
    """)
    fun observeChannelsInCategory(playlistId: Long, categoryId: String, type: ContentType): Flow<List<Channel>>

    /** Favourite channels of a content type. Excludes hidden categories. */
    @Query("""
        SELECT * FROM channels
        WHERE playlistId = :playlistId AND contentType = :type AND isFavorite = 1
        AND NOT EXISTS (SELECT 1 FROM hidden_categories h
            WHERE h.playlistId = channels.playlistId AND h.contentType = channels.contentType
            AND h.categoryId = channels.categoryId)
        ORDER BY name
    """)
    /**
     * Sorted by name alone, not by channel number as in observeChannels.
     */
    fun observeFavorites(playlistId: Long, type: ContentType): Flow<List<Channel>>

    /** Name-filtered channel search. Excludes hidden categories. */
    @Query("""
        SELECT * FROM channels
        WHERE playlistId = :playlistId AND contentType = :type AND name LIKE '%' || :query || '%'
        AND NOT EXISTS (SELECT 1 FROM hidden_categories h
            WHERE h.playlistId = channels.playlistId AND h.contentType = channels.contentType
            AND h.categoryId = channels.categoryId)
        ORDER BY name
    """)
    /**
     * The user's text is spliced into a LIKE pattern. An empty query matches every name, and a %
     * or _ typed by the user acts as a wildcard. SQLite's LIKE ignores case for ASCII letters
     * only.
     */
    fun search(playlistId: Long, query: String, type: ContentType): Flow<List<Channel>>

    /** Global name search across content types.
     *  Excludes hidden categories. Returns a bounded number of rows. */
    @Query("""
        SELECT * FROM channels
        WHERE playlistId = :playlistId AND name LIKE '%' || :query || '%'
        AND NOT EXISTS (SELECT 1 FROM hidden_categories h
            WHERE h.playlistId = channels.playlistId AND h.contentType = channels.contentType
            AND h.categoryId = channels.categoryId)
        ORDER BY contentType, name LIMIT 600
    """)
    /**
     * Rows are sorted by the stored contentType value and cut at 600. A broad term can fill the
     * limit with the first types and leave later types with no rows.
     */
    fun searchAll(playlistId: Long, query: String): Flow<List<Channel>>

    /** Global name search across SEVERAL playlists at once. */
    @Query("""
        SELECT * FROM channels
        WHERE playlistId IN (:playlistIds) AND name LIKE '%' || :query || '%'
        AND NOT EXISTS (SELECT 1 FROM hidden_categories h
            WHERE h.playlistId = channels.playlistId AND h.contentType = channels.contentType
            AND h.categoryId = channels.categoryId)
        ORDER BY contentType, name LIMIT 900
    """)
    /**
     * Uses the same filter as searchAll over a list of playlists, with a higher cap of 900 rows.
     * Rows from all listed playlists interleave under the contentType, name order and are not
     * grouped by playlist.
     */
    fun searchAcross(playlistIds: List<Long>, query: String): Flow<List<Channel>>

    /**
     * A one-shot read, not a Flow. Unlike observeFavorites, it spans every content type and does
     * not skip hidden categories.
     */
    @Query("SELECT * FROM channels WHERE playlistId = :playlistId AND isFavorite = 1")
    suspend fun getFavorites(playlistId: Long): List<Channel>

    // ---------- Categories ----------

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCategories(categories: List<Category>)

    /**
     * Like clearForPlaylist, this leaves channels and hidden entries in place.
     */
    @Query("DELETE FROM categories WHERE playlistId = :playlistId")
    suspend fun clearCategoriesForPlaylist(playlistId: Long)

    /** Visible categories only — user-hidden ones are filtered out at query time. */
    @Query("""
        SELECT * FROM categories WHERE playlistId = :playlistId AND contentType = :type
        AND NOT EXISTS (SELECT 1 FROM hidden_categories h
            WHERE h.playlistId = categories.playlistId AND h.contentType = categories.contentType
            AND h.categoryId = categories.categoryId)
        ORDER BY sortOrder, name
    """)
    fun observeCategories(playlistId: Long, type: ContentType): Flow<List<Category>>

    /** Channel counts per category id. Hidden categories are excluded, as in
     *  [observeCategories]. */
    @Query("""
        SELECT categoryId, COUNT(*) AS total FROM channels
        WHERE playlistId = :playlistId AND contentType = :type
        AND NOT EXISTS (SELECT 1 FROM hidden_categories h
            WHERE h.playlistId = channels.playlistId AND h.contentType = channels.contentType
            AND h.categoryId = channels.categoryId)
        GROUP BY categoryId
    """)
    /**
     * Rows carry the raw categoryId, so callers match them to categories themselves. A category
     * with no visible channels gets no row rather than a zero count.
     */
    fun observeCategoryCounts(playlistId: Long, type: ContentType): Flow<List<CategoryCount>>

    // ---------- Category visibility ----------

    /** ALL categories in a playlist/type — hidden ones included. */
    @Query("SELECT * FROM categories WHERE playlistId = :playlistId AND contentType = :type ORDER BY sortOrder, name")
    fun observeAllCategories(playlistId: Long, type: ContentType): Flow<List<Category>>

    /** Channel counts for ALL categories (visible or hidden). */
    @Query("SELECT categoryId, COUNT(*) AS total FROM channels WHERE playlistId = :playlistId AND contentType = :type GROUP BY categoryId")
    fun observeAllCategoryCounts(playlistId: Long, type: ContentType): Flow<List<CategoryCount>>

    /**
     * Returns the raw hidden entries for one playlist and type. Set against observeAllCategories,
     * they tell which categories are hidden.
     */
    @Query("SELECT * FROM hidden_categories WHERE playlistId = :playlistId AND contentType = :type")
    fun observeHidden(playlistId: Long, type: ContentType): Flow<List<HiddenCategory>>

    /**
     * Rows that conflict with an existing entry are skipped, so hiding an already hidden category
     * does nothing.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun hide(items: List<HiddenCategory>)

    /**
     * Room deletes by the entity's primary key; items with no stored row are skipped without
     * error.
     */
    @Delete
    suspend fun unhide(items: List<HiddenCategory>)

    /** Removes every hidden-category entry of a playlist. */
    @Query("DELETE FROM hidden_categories WHERE playlistId = :playlistId")
    suspend fun clearHiddenForPlaylist(playlistId: Long)

    // ---------- Merged (grouped) view across several playlists ----------
    // Categories that share a name collapse into one row; `members` is a char(30)-separated
    // list of `playlistId\u001FcategoryId` pairs so content can be pulled from each source.

    /** Merged categories for the given [ids] and type, grouped by name. Names present in
     *  the active playlist come first, then by lowest sortOrder and name. Hidden categories
     *  are excluded. */
    @Query("""
        SELECT c.name AS name, MIN(c.sortOrder) AS sortOrder,
               GROUP_CONCAT(c.playlistId || char(31) || c.categoryId, char(30)) AS members
        FROM categories c
        WHERE c.playlistId IN (:ids) AND c.contentType = :type
        AND NOT EXISTS (SELECT 1 FROM hidden_categories h WHERE h.playlistId = c.playlistId AND h.contentType = c.contentType AND h.categoryId = c.categoryId)
        GROUP BY c.name
        ORDER BY MIN(CASE WHEN c.playlistId = :activeId THEN 0 ELSE 1 END), MIN(c.sortOrder), c.name
    """)
    /**
     * Example with activeId 1: News id 10 (sortOrder 9) in playlist 1 and News id 7 (sortOrder 4)
     * in playlist 2 form one row with sortOrder 4. Its members hold 1, char(31), 10 and 2,
     * char(31), 7, joined by char(30). The MIN of the CASE is 0, so News ranks ahead of names
     * found only in other playlists. SQLite does not fix the GROUP_CONCAT order, so the order of
     * members is not guaranteed.
     */
    fun observeMergedCategories(ids: List<Long>, activeId: Long, type: ContentType): Flow<List<MergedCategoryRow>>

    /** Channel counts per MERGED category (same grouping as [observeMergedCategories]). */
    @Query("""
        SELECT c.name AS categoryId, COUNT(*) AS total
        FROM channels ch
        JOIN categories c ON c.playlistId = ch.playlistId AND c.categoryId = ch.categoryId AND c.contentType = ch.contentType
        WHERE ch.playlistId IN (:ids) AND ch.contentType = :type
        AND NOT EXISTS (SELECT 1 FROM hidden_categories h WHERE h.playlistId = ch.playlistId AND h.contentType = ch.contentType AND h.categoryId = ch.categoryId)
        GROUP BY c.name
    """)
    /**
     * The category name is returned under the alias categoryId so that rows fit CategoryCount and
     * match merged rows by name. The inner join drops channels whose category row is missing.
     */
    fun observeMergedCategoryCounts(ids: List<Long>, type: ContentType): Flow<List<CategoryCount>>

    /** Channels of a merged category (any member), active playlist's entries first. */
    @Query("""
        SELECT ch.* FROM channels ch
        JOIN categories c ON c.playlistId = ch.playlistId AND c.categoryId = ch.categoryId AND c.contentType = ch.contentType
        WHERE ch.playlistId IN (:ids) AND ch.contentType = :type AND c.name = :name
        AND NOT EXISTS (SELECT 1 FROM hidden_categories h WHERE h.playlistId = ch.playlistId AND h.contentType = ch.contentType AND h.categoryId = ch.categoryId)
        ORDER BY (CASE WHEN ch.playlistId = :activeId THEN 0 ELSE 1 END), ch.channelNumber, ch.name
    """)
    /**
     * The name must match exactly, so a merged row's name has to be passed back unchanged.
     * Channels come from the active playlist first, then all other playlists together by
     * channelNumber and name.
     */
    fun observeChannelsInMergedCategory(ids: List<Long>, activeId: Long, name: String, type: ContentType): Flow<List<Channel>>

    /** All channels across [ids] for a content type, active playlist first. Hidden excluded. */
    @Query("""
        SELECT * FROM channels
        WHERE playlistId IN (:ids) AND contentType = :type
        AND NOT EXISTS (SELECT 1 FROM hidden_categories h WHERE h.playlistId = channels.playlistId AND h.contentType = channels.contentType AND h.categoryId = channels.categoryId)
        ORDER BY (CASE WHEN playlistId = :activeId THEN 0 ELSE 1 END), channelNumber, name
    """)
    /**
     * The CASE key sorts 0 for the active playlist and 1 for the rest, so the other playlists'
     * channels mix together by channelNumber after it.
     */
    fun observeChannelsAcross(ids: List<Long>, activeId: Long, type: ContentType): Flow<List<Channel>>

    /** Favourites across several playlists, ordered by name. Hidden excluded. */
    @Query("""
        SELECT * FROM channels
        WHERE playlistId IN (:ids) AND contentType = :type AND isFavorite = 1
        AND NOT EXISTS (SELECT 1 FROM hidden_categories h WHERE h.playlistId = channels.playlistId AND h.contentType = channels.contentType AND h.categoryId = channels.categoryId)
        ORDER BY name
    """)
    fun observeFavoritesAcross(ids: List<Long>, type: ContentType): Flow<List<Channel>>

    /**
     * Counts the same rows that observeFavoritesAcross lists, giving the total without loading
     * channel rows.
     */
    @Query("""
        SELECT COUNT(*) FROM channels
        WHERE playlistId IN (:ids) AND contentType = :type AND isFavorite = 1
        AND NOT EXISTS (SELECT 1 FROM hidden_categories h WHERE h.playlistId = channels.playlistId AND h.contentType = channels.contentType AND h.categoryId = channels.categoryId)
    """)
    fun observeFavoriteCountAcross(ids: List<Long>, type: ContentType): Flow<Int>

    /** Names-only category lookup for the given playlists. */
    @Query("SELECT playlistId, contentType, categoryId, name FROM categories WHERE playlistId IN (:ids)")
    fun observeCategoryNames(ids: List<Long>): Flow<List<CategoryNameRow>>

    /**
     * The single-playlist counterpart of observeFavoriteCountAcross; it counts the same rows that
     * observeFavorites emits.
     */
    @Query("""
        SELECT COUNT(*) FROM channels WHERE playlistId = :playlistId AND contentType = :type AND isFavorite = 1
        AND NOT EXISTS (SELECT 1 FROM hidden_categories h
            WHERE h.playlistId = channels.playlistId AND h.contentType = channels.contentType
            AND h.categoryId = channels.categoryId)
    """)
    fun observeFavoriteCount(playlistId: Long, type: ContentType): Flow<Int>
}
