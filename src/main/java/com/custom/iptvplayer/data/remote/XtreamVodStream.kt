/*
 * Describes one movie entry from a VOD stream list; only stream_id is non-null.
 */
package com.custom.iptvplayer.data.remote

data class XtreamVodStream(
    val num: String?,
    val name: String?,
    val stream_id: Int,
    val stream_icon: String?,
    val category_id: String?,
    val container_extension: String?,
    val rating: String?
)
