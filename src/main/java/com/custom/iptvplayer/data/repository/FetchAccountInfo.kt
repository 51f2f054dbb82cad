/*
 * Queries an Xtream server's account endpoint for a playlist and returns its expiry in
 * milliseconds and its maximum connections. Returns null when credentials are missing,
 * authentication is refused or any step throws, since runCatching turns exceptions into null.
 */
package com.custom.iptvplayer.data.repository

import android.net.Uri

import com.custom.iptvplayer.data.model.Playlist
import com.custom.iptvplayer.data.model.PlaylistType
import com.custom.iptvplayer.data.remote.NetworkModule
import com.custom.iptvplayer.data.remote.XtreamUrlBuilder

internal suspend fun fetchAccountInfo(playlist: Playlist): Pair<Long, Int>? = runCatching {
    val builder: XtreamUrlBuilder = when (playlist.type) {
        PlaylistType.XTREAM -> {
            val server = playlist.xtreamServer ?: return@runCatching null
            XtreamUrlBuilder(server, playlist.xtreamUsername ?: "", playlist.xtreamPassword ?: "")
        }
        PlaylistType.M3U -> {
            // For M3U playlists, credentials come from the URL's username and password query
            // parameters; without both, no lookup is made.
            val url = playlist.m3uUrl?.let { Uri.parse(it) } ?: return@runCatching null
            val username = url.getQueryParameter("username") ?: return@runCatching null
            val password = url.getQueryParameter("password") ?: return@runCatching null
            val host = url.host ?: return@runCatching null
            // Keeps only scheme, host and explicit port; Uri reports -1 when no port is given, so
            // none is appended, and a missing scheme becomes http.
            val server = "${url.scheme ?: "http"}://${host}" +
                if (url.port > 0) ":${url.port}" else ""
            XtreamUrlBuilder(server, username, password)
        }
    }
    val auth = NetworkModule.xtreamService.authenticate(builder.authUrl())
    val userInfo = auth.user_info ?: return@runCatching null
    if (userInfo.auth == "0") return@runCatching null
    // Seconds are parsed via Double, so "1700000000" becomes 1700000000000 ms; zero, negative or
    // unparsable values all yield 0.
    val expiresAt = userInfo.exp_date?.trim()
        ?.toDoubleOrNull()
        ?.toLong()
        ?.let { if (it > 0) it * 1000L else 0L } ?: 0L
    val maxConn = userInfo.max_connections?.trim()?.toDoubleOrNull()?.toInt() ?: 0
    expiresAt to maxConn
}.getOrNull()
