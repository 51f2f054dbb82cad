package com.custom.iptvplayer.data.remote

// Xtream-Codes API response objects
data class XtreamUserInfo(
    val username: String?,
    val status: String?,
    val auth: String? = null,
    val exp_date: String?,
    val active_cons: String?,
    val max_connections: String?
)
