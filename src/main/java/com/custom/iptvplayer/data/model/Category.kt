/*
 * Room entity storing one category row per playlist, category id and content type.
 */
package com.custom.iptvplayer.data.model

import androidx.room.Entity

/**
 * Represents a channel category/group in the IPTV system.
 */
@Entity(
    tableName = "categories",
    primaryKeys = ["playlistId", "categoryId", "contentType"]
)
/**
 * A categoryId may recur across playlists or content types without clashing, since all three form
 * the key.
 */
data class Category(
    val playlistId: Long,
    val categoryId: String,
    val name: String,               // e.g., "Sports", "News"
    val sortOrder: Int = 0,
    val contentType: ContentType = ContentType.LIVE
) {
    companion object {
        /** Category id of channels their source put in no group. */
        const val UNCATEGORIZED_ID = "Uncategorized"
    }
}
