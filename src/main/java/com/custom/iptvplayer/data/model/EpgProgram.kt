/*
 * Room entity for guide entries, matched to channels only by the epgChannelId string rather than a
 * foreign key.
 */
package com.custom.iptvplayer.data.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Represents a single program in the EPG (Electronic Program Guide).
 */
@Entity(
    tableName = "epg_programs",
    indices = [Index(value = ["epgChannelId", "startTimeMillis"])]
)
/**
 * The composite index on epgChannelId then startTimeMillis suits queries for one channel's
 * programmes within a start-time range.
 */
data class EpgProgram(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val epgChannelId: String,
    val title: String,
    val description: String? = null,
    val startTimeMillis: Long,      // Unix timestamp in milliseconds
    val endTimeMillis: Long         // Unix timestamp in milliseconds
)
