/*
 * Room entity for the watch_history table: how far a movie or episode was watched, keyed by its
 * stream URL, with enough of the channel to list and reopen it.
 */
package com.custom.iptvplayer.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "watch_history")
data class WatchHistory(
    @PrimaryKey
    val streamUrl: String,
    val playlistId: Long,
    val channelId: Long,
    val streamId: String,
    val name: String,
    val posterUrl: String? = null,
    val categoryId: String,
    /** ContentType name. */
    val type: String,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAt: Long
) {
    /** The channel this entry was saved from, as far as the entry knows it. */
    fun toChannel() = Channel(
        id = channelId, playlistId = playlistId, streamId = streamId, name = name, logoUrl = posterUrl,
        streamUrl = streamUrl, categoryId = categoryId, contentType = ContentType.valueOf(type)
    )
}
