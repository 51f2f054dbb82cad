/*
 * Xtream-Codes answer types read by the playlist repository. Every field is nullable, because
 * providers leave fields out; field names follow the provider's JSON keys.
 */
package com.custom.iptvplayer.data.remote

/** The login answer of player_api.php. */
data class XtreamAuthResponse(
    val user_info: XtreamUserInfo?,
    val server_info: XtreamServerInfo?
)

data class XtreamCategory(
    val category_id: String?,
    val category_name: String?
)

data class XtreamLiveStream(
    val num: String?,
    val name: String?,
    val stream_id: Int,
    val stream_icon: String?,
    val epg_channel_id: String?,
    val category_id: String?
)

data class XtreamSeries(
    val series_id: Int,
    val name: String?,
    val cover: String?,
    val category_id: String?,
    val plot: String?,
    val rating: String?
)
