/*
 * Room result holder: a category name, its sort order and members string.
 */
package com.custom.iptvplayer.data.local.dao

data class MergedCategoryRow(
    val name: String,
    val sortOrder: Int,
    val members: String,
)
