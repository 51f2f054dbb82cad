/*
 * Holds the server block of an Xtream-Codes response, with every field nullable.
 */
package com.custom.iptvplayer.data.remote

data class XtreamServerInfo(
    val url: String?,
    val port: String?,
    val https_port: String?,
    val server_protocol: String?
)
