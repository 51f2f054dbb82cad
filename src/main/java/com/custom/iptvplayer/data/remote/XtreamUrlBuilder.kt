/*
 * Turns a server address and a set of credentials into request URLs. The constructor normalises
 * the base and escapes each credential two ways: once for query strings and once for path
 * segments. player_api.php URLs carry the query forms, while the stream, movie and episode file
 * URLs embed the path forms. Every method builds a string from this fixed state, so one instance
 * serves every request for an account.
 */
package com.custom.iptvplayer.data.remote

/**
 * Builds Xtream-Codes URLs for a given credential set.
 *
 * Credentials may contain reserved URL characters (`%`, `&`, `+`, `#`, `?`, spaces), so they are
 * percent-escaped once, up front. Query values escape `&` and `+`; path segments keep those two
 * as they are but escape `/`.
 */
class XtreamUrlBuilder(server: String, rawUsername: String, rawPassword: String) {

    /**
     * Credentials are trimmed before they are escaped, so surrounding spaces never reach a URL.
     * For the password a+b/c, the query form is a%2Bb/c and the path form below is a+b%2Fc.
     */
    private val username = escape(rawUsername.trim(), path = false)
    private val password = escape(rawPassword.trim(), path = false)
    private val pathUser = escape(rawUsername.trim(), path = true)
    private val pathPass = escape(rawPassword.trim(), path = true)

    private val base: String = server.trim()
        .let { if (!it.startsWith("http://") && !it.startsWith("https://")) "http://$it" else it }
        .trimEnd('/')

    /** percent-escape a credential component for a query value (or, with path=true, a path segment). */
    private fun escape(s: String, path: Boolean): String = buildString {
        for (ch in s) {
            // Characters not listed here, including non-ASCII ones, are copied unchanged.
            when (ch) {
                '%' -> append("%25")
                '?' -> append("%3F")
                '#' -> append("%23")
                '&' -> append(if (path) "&" else "%26")
                '+' -> append(if (path) "+" else "%2B")
                ' ' -> append("%20")
                '/' -> if (path) append("%2F") else append('/')
                else -> append(ch)
            }
        }
    }

    fun authUrl(): String =
        "$base/player_api.php?username=$username&password=$password"

    fun liveCategoriesUrl(): String =
        "$base/player_api.php?username=$username&password=$password&action=get_live_categories"

    fun liveStreamsUrl(categoryId: String? = null): String {
        // A null id leaves out the filter, so the server lists every live stream; the id "5" adds
        // &category_id=5.
        val cat = categoryId?.let { "&category_id=$it" } ?: ""
        return "$base/player_api.php?username=$username&password=$password&action=get_live_streams$cat"
    }

    /** Live stream URL (/live/...) with escaped path credentials. */
    fun streamUrl(streamId: Int, extension: String = "ts"): String =
        "$base/live/$pathUser/$pathPass/$streamId.$extension"

    fun xmltvEpgUrl(): String =
        "$base/xmltv.php?username=$username&password=$password"

    /* ---- VOD / series (player_api actions) ---- */

    private fun api(action: String): String =
        "$base/player_api.php?username=$username&password=$password&action=$action"

    /**
     * Each list URL is the shared player_api query plus one action name.
     */
    fun vodCategoriesUrl(): String = api("get_vod_categories")
    fun vodStreamsUrl(): String = api("get_vod_streams")
    fun seriesCategoriesUrl(): String = api("get_series_categories")
    fun seriesListUrl(): String = api("get_series")
    fun vodInfoUrl(vodId: String): String = api("get_vod_info") + "&vod_id=$vodId"
    fun seriesInfoUrl(seriesId: String): String = api("get_series_info") + "&series_id=$seriesId"

    /** On-demand movie file URL (/movie/...). */
    fun movieUrl(streamId: Int, extension: String?): String =
        "$base/movie/$pathUser/$pathPass/$streamId.${extension?.ifBlank { "mp4" } ?: "mp4"}"

    /** Episode file URL (/series/...) for an episode id. */
    fun episodeUrl(episodeId: String, extension: String?): String =
        "$base/series/$pathUser/$pathPass/$episodeId.${extension?.ifBlank { "mp4" } ?: "mp4"}"
}
