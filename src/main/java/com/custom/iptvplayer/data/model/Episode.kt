package com.custom.iptvplayer.data.model

/**
 * Represents a series episode.
 */
data class Episode(
    val id: String,
    val title: String,
    val season: Int,
    val episodeNum: Int,
    val streamUrl: String
)
