/*
 * Room entity for the playlists table: one M3U link or Xtream Codes login, with its guide link,
 * the active and enabled flags, and the account details the provider reports.
 */
package com.custom.iptvplayer.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Where a playlist's channels come from. */
enum class PlaylistType { M3U, XTREAM }

/**
 * Room assigns id on insert while it is left at 0. expiresAt is epoch milliseconds (0 = never
 * expires, null = the provider doesn't say).
 */
@Entity(tableName = "playlists")
data class Playlist(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val name: String,
    val type: PlaylistType,
    val m3uUrl: String? = null,
    val epgUrl: String? = null,
    val xtreamServer: String? = null,
    val xtreamUsername: String? = null,
    val xtreamPassword: String? = null,
    val isActive: Boolean = false,
    val isEnabled: Boolean = true,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = createdAt,
    val lastUpdated: Long = 0,
    val expiresAt: Long? = null,
    val maxConnections: Int = 0
)
