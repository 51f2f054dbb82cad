package com.custom.iptvplayer.data.local.dao

/** How many channels a category holds. */
data class CategoryCount(
    val categoryId: String,
    val total: Int
)
