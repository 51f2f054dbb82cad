package com.custom.iptvplayer.data.local.dao

import com.custom.iptvplayer.data.model.ContentType

/** A lightweight category name lookup row, keyed by playlist, content type and
 *  category id (names only). */
data class CategoryNameRow(
    val playlistId: Long,
    val contentType: ContentType,
    val categoryId: String,
    val name: String
)
