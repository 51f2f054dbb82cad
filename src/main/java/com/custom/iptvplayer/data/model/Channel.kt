/*
 * Room entity for the channels table: each row is a live stream, movie or series entry, tied to
 * its playlist and category by id.
 */
package com.custom.iptvplayer.data.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Three separate single-column indexes, so filtering by any one of playlistId, categoryId or
 * contentType avoids a full scan.
 */
@Entity(
    tableName = "channels",
    indices = [
        Index(value = ["playlistId"]),
        Index(value = ["categoryId"]),
        Index(value = ["contentType"])
    ]
)
/**
 * Room assigns id on insert while it is left at 0; streamId is not part of the key, so duplicates
 * are allowed.
 */
data class Channel(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val playlistId: Long,
    val streamId: String,
    val name: String,
    val logoUrl: String? = null,
    val streamUrl: String,
    val categoryId: String,
    val epgChannelId: String? = null,
    val channelNumber: Int = 0,
    val isFavorite: Boolean = false,
    val isAdultLocked: Boolean = false,
    val contentType: ContentType = ContentType.LIVE,
    val plot: String? = null,
    val rating: String? = null
)
