/*
 * Room entity for the hidden_categories table: one category the user hid, keyed by playlist,
 * content type and category id together.
 */
package com.custom.iptvplayer.data.model

import androidx.room.Entity

@Entity(
    tableName = "hidden_categories",
    primaryKeys = ["playlistId", "contentType", "categoryId"]
)
data class HiddenCategory(
    val playlistId: Long,
    val contentType: ContentType,
    val categoryId: String
)
