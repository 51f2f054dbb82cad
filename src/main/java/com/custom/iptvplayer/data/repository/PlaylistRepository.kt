/*
 * Keeps IPTV playlists in a Room database: it adds M3U or Xtream Codes sources, downloads their
 * content, and replaces each playlist's stored channels and categories in one step. It also
 * fetches series episodes, movie details and covers when they are asked for. The add paths insert
 * the playlist row first, call refreshPlaylist, delete the row if the refresh fails, and only then
 * make the playlist active. refreshPlaylist sends M3U playlists to fetchM3U, which streams the
 * text through M3UParser. It sends Xtream playlists to fetchXtream, which uses the Retrofit
 * service for live streams and streamed JSON through readXtreamList for movies and series. The
 * activation methods keep at least one playlist enabled and move the active flag when the active
 * playlist is switched off or deleted.
 */
package com.custom.iptvplayer.data.repository

import androidx.room.withTransaction
import com.custom.iptvplayer.data.local.AppDatabase
import com.custom.iptvplayer.data.model.Category
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.ContentType
import com.custom.iptvplayer.data.model.Episode
import com.custom.iptvplayer.data.model.Playlist
import com.custom.iptvplayer.data.model.PlaylistType
import com.custom.iptvplayer.data.parser.M3UParser
import com.custom.iptvplayer.data.remote.NetworkModule
import com.custom.iptvplayer.data.remote.XtreamUrlBuilder
import com.custom.iptvplayer.util.tr
import com.custom.iptvplayer.util.trf
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URLDecoder
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import retrofit2.HttpException

/**
 * Every fetch is written through to db, and the instance holds the lazily built slowClient and
 * detectedEpgUrl. Code that shares one instance therefore shares both of them.
 */
class PlaylistRepository(internal val db: AppDatabase) {

    val playlists: Flow<List<Playlist>> = db.playlistDao().observeAll()

    /** The playlist currently being browsed. */
    val activePlaylist: Flow<Playlist?> = db.playlistDao().observeActive()

    /** Every playlist the user switched on. */
    val enabledPlaylists: Flow<List<Playlist>> = db.playlistDao().observeEnabled()

    /** EPG URL advertised inside the last downloaded M3U playlist, if any. */
    internal var detectedEpgUrl: String? = null

    // ---- Add -------------------------------------------------------------

    /**
     * Adds an M3U playlist and downloads it immediately. If the download fails the playlist is
     * rolled back rather than left lying around half-configured. When the URL is an Xtream
     * `get.php` link, it is then added as an Xtream playlist instead.
     */
    suspend fun addM3UPlaylist(
        name: String,
        rawUrl: String,
        epgUrl: String?
    ): Result<Playlist> = runCatching {
        val url = cleanPlaylistUrl(rawUrl)

        val playlist = Playlist(
            name = name,
            type = PlaylistType.M3U,
            m3uUrl = url,
            epgUrl = epgUrl,
            isActive = false,
            updatedAt = System.currentTimeMillis()
        )
        // insert returns the generated row id. Copying it into saved makes the refresh tag
        // channels with the right playlistId and lets the delete find the row.
        val id = db.playlistDao().insert(playlist)
        val saved = playlist.copy(id = id)

        // refreshPlaylist reports failure as a Result instead of throwing, so the error is read
        // here and decides between keeping the row and rolling it back.
        val problem = refreshPlaylist(saved).exceptionOrNull()
        if (problem != null) {
            // Roll back so a bad URL doesn't leave an empty playlist behind…
            db.playlistDao().delete(saved)

            // …then, if it's actually an Xtream Codes get.php link, log in as Xtream. That
            // path hits the provider's JSON API instead of the M3U file download.
            val login = xtreamLoginFromM3uUrl(url)
            // The Xtream attempt inserts and refreshes its own row. On success its playlist
            // becomes the result of this whole call through the labelled return. On failure its
            // error is dropped and the original download error is reported.
            if (login != null) {
                val viaXtream = addXtreamPlaylist(name, login.first, login.second, login.third)
                viaXtream.onSuccess { return@runCatching it }
            }
            // The exception is thrown inside runCatching, so the caller gets a failed Result whose
            // message is the translated sentence, not the raw exception.
            throw IllegalStateException(friendlyLoadError(problem))
        }
        // makeActive calls switchTo, so a newly added playlist is made active here.
        makeActive(id)
        saved
    }

    /**
     * Strips accidental whitespace (such as a trailing newline from copy-paste), decodes
     * `&amp;` and defaults to http:// when the scheme is missing.
     */
    private fun cleanPlaylistUrl(raw: String): String {
        // Every whitespace character is removed, including characters inside the link, and
        // HTML-escaped ampersands are restored. For example, " host:8080/get.php?a=1&amp;b=2\n"
        // becomes "host:8080/get.php?a=1&b=2".
        var u = raw.trim().replace(Regex("\\s+"), "").replace("&amp;", "&")
        if (!u.contains("://")) u = "http://$u"
        return u
    }

    /**
     * Recognizes an Xtream Codes M3U link — `http://host:port/get.php?username=..&password=..`
     * — and returns (server, username, password). Returns null for ordinary M3U URLs.
     */
    private fun xtreamLoginFromM3uUrl(url: String): Triple<String, String, String>? = runCatching {
        // URI throws on malformed input, and the surrounding runCatching turns that into null. The
        // early `return null` statements return from the whole function, because runCatching is
        // inline.
        val uri = URI(url)
        val path = uri.path ?: ""
        // Only paths ending in get.php count as Xtream links. Any other M3U URL returns null
        // straight away.
        if (!path.endsWith("get.php")) return null
        // Each query pair is split at its first '=', the key is lowercased and the value is
        // URL-decoded, so "Username=a%40b" gives username to "a@b". Pairs with no '=' or an empty
        // key are dropped. When a key repeats, toMap keeps the last value.
        val params = (uri.rawQuery ?: "").split("&")
            .mapNotNull {
                val i = it.indexOf('=')
                if (i <= 0) null
                else it.substring(0, i).lowercase() to URLDecoder.decode(it.substring(i + 1), "UTF-8")
            }
            .toMap()
        val user = params["username"]?.takeIf { it.isNotBlank() } ?: return null
        val pass = params["password"]?.takeIf { it.isNotBlank() } ?: return null
        val scheme = uri.scheme ?: "http"
        val server = "$scheme://${uri.host}${if (uri.port > 0) ":${uri.port}" else ""}"
        Triple(server, user, pass)
    }.getOrNull()

    /** Maps a raw download/parse exception to something a person can act on. */
    private fun friendlyLoadError(e: Throwable): String = when (e) {
        is UnknownHostException ->
            tr("Couldn't find that server. Check the link is complete and that you're connected to the internet.")
        is SocketTimeoutException, is InterruptedIOException ->
            tr("The playlist server took too long to answer. It may be busy, or the list is very large. Try again in a few minutes.")
        is ConnectException ->
            tr("Couldn't connect to the playlist server. Check the link (including any :port number).")
        is SSLException ->
            "Couldn't make a secure connection to that server. If the link starts with https://, try http:// instead."
        is IllegalArgumentException ->
            "That doesn't look like a complete web link. Paste the whole M3U link, starting with http:// or https://."
        is IllegalStateException ->
            // Already a human sentence thrown by fetchM3U (bad status code, empty list).
            e.message ?: tr("Couldn't load the playlist.")
        is IOException ->
            trf("The connection to the playlist server dropped ({0}). Try again.", e.message ?: tr("network error"))
        else ->
            trf("Couldn't load the playlist ({0}).", e.message ?: e.javaClass.simpleName)
    }

    /**
     * Logs into an Xtream Codes panel and imports Live, Movies and Series. Bad credentials
     * are reported before anything is stored, not discovered later by a silently-empty list.
     */
    suspend fun addXtreamPlaylist(
        name: String,
        server: String,
        username: String,
        password: String
    ): Result<Playlist> = runCatching {
        // The builder derives every endpoint URL (auth, lists, EPG, stream links) from the server
        // and the two credentials.
        val xtream = XtreamUrlBuilder(server, username, password)

        // Authenticate first so obviously-wrong credentials don't create a playlist shell
        // that later looks like an empty provider.
        val auth = try {
            // The authentication request runs before any row is written, so every catch below ends
            // the add with nothing stored.
            NetworkModule.xtreamService.authenticate(xtream.authUrl())
        } catch (e: HttpException) {
            throw IllegalStateException(
                trf("Login failed (the server answered {0}). Check the username and password.", e.code())
            )
        } catch (e: JsonParseException) {
            throw IllegalStateException(
                tr("That address didn't answer like an Xtream Codes server. Check the server address and port.")
            )
        } catch (e: IllegalStateException) {
            // A body that isn't JSON at all can surface as this rather than JsonParseException.
            throw IllegalStateException(
                tr("That address didn't answer like an Xtream Codes server. Check the server address and port.")
            )
        } catch (e: UnknownHostException) {
            // This catch comes before the IOException catch because UnknownHostException is a
            // subclass of it, and the first matching catch wins.
            throw IllegalStateException(
                tr("Couldn't find that server. Check the server address and your internet connection.")
            )
        } catch (e: IOException) {
            // This catches the remaining I/O failures, such as refused connections, timeouts and
            // TLS errors, and reports the exception message or a fallback.
            throw IllegalStateException(
                trf("Couldn't reach the server ({0}). Check the address and port.", e.message ?: tr("no connection"))
            )
        }
        // A JSON answer without user_info is treated as a failed login, not as an empty account.
        val ui = auth.user_info
            ?: throw IllegalStateException(tr("Login failed. Check the server address, username and password."))
        // auth is compared as text, so only the exact value "0" is a wrong password here. A
        // missing auth value passes.
        if (ui.auth == "0") {
            throw IllegalStateException(tr("Login failed. The username or password is wrong."))
        }
        // Expired, banned or disabled accounts are named before any data is imported.
        when (ui.status?.trim()?.lowercase()) {
            "expired" -> throw IllegalStateException(tr("This account has expired. Contact your provider."))
            "banned", "disabled" -> throw IllegalStateException(
                trf("This account is {0}. Contact your provider.", ui.status!!.lowercase())
            )
        }

        // isActive starts false and the EPG URL is derived from the credentials. The playlist only
        // becomes active after the content refresh succeeds.
        val playlist = Playlist(
            name = name,
            type = PlaylistType.XTREAM,
            xtreamServer = server,
            xtreamUsername = username,
            xtreamPassword = password,
            epgUrl = xtream.xmltvEpgUrl(),
            isActive = false,
            updatedAt = System.currentTimeMillis()
        )
        val id = db.playlistDao().insert(playlist)
        val saved = playlist.copy(id = id)

        // On failure the row is removed and the original exception is rethrown unchanged. Unlike
        // the M3U path, the message is not passed through friendlyLoadError.
        refreshPlaylist(saved).getOrElse { e ->
            db.playlistDao().delete(saved)
            throw e
        }
        makeActive(id)
        saved
    }

    /**
     * The edited row is saved before the refresh. If the refresh fails, the new settings stay
     * stored, the old channels remain, and the caller receives a failed Result.
     */
    suspend fun updatePlaylist(edited: Playlist): Result<Unit> = runCatching {
        var p = edited.copy(updatedAt = System.currentTimeMillis())
        // Editing an Xtream playlist must re-point the guide at the (new) credentials. The EPG
        // URL is otherwise set once at add time, so without this a wrong login would leave a
        // dead XMLTV link behind even after the user "fixes" it.
        if (p.type == PlaylistType.XTREAM) {
            // orEmpty means missing credentials still build a URL here instead of throwing.
            // fetchXtream later rejects null fields with requireNotNull.
            val xt = XtreamUrlBuilder(p.xtreamServer.orEmpty(), p.xtreamUsername.orEmpty(), p.xtreamPassword.orEmpty())
            p = p.copy(epgUrl = xt.xmltvEpgUrl())
        }
        db.playlistDao().update(p)
        // Re-fetch so channel names/epg IDs reflect the new URL/credentials.
        refreshPlaylist(p).getOrThrow()
    }

    // ---- Refresh ---------------------------------------------------------

    /** Re-downloads a playlist and atomically replaces its channels/categories. */
    suspend fun refreshPlaylist(playlist: Playlist): Result<Unit> =
        withContext(Dispatchers.IO) {
            // The fetch, the empty-list check, the replacement and the account details are all in
            // refreshPlaylistBody, which keeps favourites across the refresh.
            refreshPlaylistBody(playlist)
        }

    // ---- Account info (subscription expiry / connection limit) ---------------

    /** Refetches account info for every playlist. */
    suspend fun refreshAccountInfo() {
        // Playlists are processed one after another. A playlist whose lookup returns null, such as
        // an M3U playlist or a failed login, is skipped and keeps its stored values.
        db.playlistDao().getAll().forEach { p ->
            val (exp, max) = fetchAccountInfo(p) ?: return@forEach
            db.playlistDao().setAccountInfo(p.id, exp, max)
        }
    }

    /**
     * This function does blocking I/O on the calling thread. refreshPlaylist calls it inside
     * Dispatchers.IO.
     */
    internal fun fetchM3U(playlist: Playlist): Pair<List<Channel>, List<Category>> {
        // A missing URL throws IllegalArgumentException, and friendlyLoadError maps that exception
        // to the incomplete-link message.
        val url = requireNotNull(playlist.m3uUrl) { "Playlist has no M3U URL" }
        // Request.Builder.url also throws IllegalArgumentException for text it cannot parse as an
        // HTTP URL, which leads to the same message.
        val request = Request.Builder().url(url).build()
        // execute blocks until the headers arrive, and use closes the response on every path,
        // including the throws and the early return below.
        slowClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // Say who is responsible and what to try next rather than a bare status code.
                throw IllegalStateException(
                    when (response.code) {
                        // 401 and 403 share one message, which also mentions the provider's device
                        // limit. The code number is inserted into the text.
                        401, 403 -> trf(
                            "The playlist server refused the download ({0}). Check the link is right; some providers also limit how many devices can use it.",
                            response.code
                        )
                        // 404 gets its own message. Every other non-success code falls through to
                        // the generic message.
                        404 -> tr("The playlist server says that link doesn't exist (404). Check the link was copied completely.")
                        else -> trf(
                            "The playlist server answered {0}. Check the link, or try again later.",
                            response.code
                        )
                    }
                )
            }
            // Stream the body line by line instead of reading it into one string.
            val body = requireNotNull(response.body)
            // lineSequence is lazy, so M3UParser.parse must read all the lines before this inner
            // use block closes the reader.
            val result = body.charStream().buffered().use { reader ->
                M3UParser.parse(playlist.id, reader.lineSequence())
            }
            // A successful response that yields no channels is treated as a failure, so an HTML
            // page does not replace the stored channels with nothing.
            if (result.channels.isEmpty()) {
                // A successful download of something that isn't an M3U list.
                throw IllegalStateException(
                    tr("That link didn't give back a channel list. It may be a web page rather than the M3U file itself, or the provider may have blocked the download.")
                )
            }
            // The repository-wide field is overwritten by each successful M3U download, whichever
            // playlist it belongs to.
            detectedEpgUrl = result.epgUrl
            // This return exits from inside use, and the response is still closed.
            return result.channels to result.categories
        }
    }

    internal suspend fun fetchXtream(playlist: Playlist): Pair<List<Channel>, List<Category>> {
        // A missing server, username or password throws IllegalArgumentException here, before any
        // request is sent.
        val xt = XtreamUrlBuilder(
            requireNotNull(playlist.xtreamServer),
            requireNotNull(playlist.xtreamUsername),
            requireNotNull(playlist.xtreamPassword)
        )
        // Live, Movies and Series are independent requests, so movies and series load in
        // parallel with live.
        return coroutineScope {
            // Movies and series run as child coroutines on IO. A failed download in any of the
            // three fails the refresh, and coroutineScope cancels the others.
            val movies = async(Dispatchers.IO) { fetchXtreamMovies(playlist, xt) }
            val series = async(Dispatchers.IO) { fetchXtreamSeries(playlist, xt) }
            // Live runs on the current coroutine. If it throws, coroutineScope cancels the movie
            // and series children and passes the exception on.
            val live = fetchXtreamLive(playlist, xt)
            // The lists are combined in the order live, movies, series, and that order carries
            // into the flattened lists.
            val parts = listOf(live, movies.await(), series.await())
            val channels = parts.flatMap { it.first }.toMutableList()
            val categories = parts.flatMap { it.second }.toMutableList()
            // Safety net: any category a channel uses but no category call named.
            addMissingCategories(playlist.id, channels, categories)
            channels to categories
        }
    }

    private suspend fun fetchXtreamLive(
        playlist: Playlist,
        xt: XtreamUrlBuilder
    ): Pair<List<Channel>, List<Category>> {
        val channels = mutableListOf<Channel>()
        val categories = mutableListOf<Category>()

        // Neither live request is wrapped in error handling, so an HTTP, parse or network error
        // here fails the whole refresh.
        val cats = NetworkModule.xtreamService.getLiveCategories(xt.liveCategoriesUrl())
        val streams = NetworkModule.xtreamService.getLiveStreams(xt.liveStreamsUrl())

        // sortOrder is the position in the provider's list, so skipped entries leave gaps. If
        // entries 0 and 2 are kept, their orders are 0 and 2.
        cats.forEachIndexed { index, c ->
            // Entries without a category id are skipped; the rest of the provider still loads.
            val catId = c.category_id ?: return@forEachIndexed
            categories.add(
                Category(
                    playlistId = playlist.id,
                    categoryId = catId,
                    name = c.category_name ?: "Unnamed",
                    sortOrder = index,
                    contentType = ContentType.LIVE
                )
            )
        }

        // A stream without a category goes under "Uncategorized", which addMissingCategories later
        // gives a category named "Other". A num of " 12" becomes 12, and anything unparsable
        // becomes 0.
        streams.forEach { s ->
            channels.add(
                Channel(
                    playlistId = playlist.id,
                    streamId = s.stream_id.toString(),
                    name = s.name ?: "Unnamed channel",
                    logoUrl = s.stream_icon,
                    streamUrl = xt.streamUrl(s.stream_id),
                    categoryId = s.category_id ?: Category.UNCATEGORIZED_ID,
                    epgChannelId = s.epg_channel_id,
                    channelNumber = s.num?.trim()?.toIntOrNull() ?: 0,
                    contentType = ContentType.LIVE
                )
            )
        }
        return channels to categories
    }

    internal fun fetchXtreamMovies(
        playlist: Playlist,
        xt: XtreamUrlBuilder
    ): Pair<List<Channel>, List<Category>> {
        val channels = mutableListOf<Channel>()
        val categories = mutableListOf<Category>()
        // Schemas vary by provider, so read tolerantly through [jsonString] (numbers and
        // strings interchangeably). A malformed entry is skipped, but a failed download fails the
        // refresh, so the stored movies are kept rather than replaced by an empty or partial list.
        runCatching {
            // With no handler, readXtreamList collects the objects and returns them as a list.
            val cats = readXtreamList(xt.vodCategoriesUrl())
            cats.forEachIndexed { index, c ->
                val id = str(c, "category_id") ?: return@forEachIndexed
                categories.add(
                    Category(playlist.id, id, str(c, "category_name") ?: "Unnamed", index, ContentType.MOVIE)
                )
            }
        }.getOrThrow()
        runCatching {
            // With a handler, each object is handled as it is read and the returned list stays
            // empty.
            readXtreamList(xt.vodStreamsUrl()) { m ->
                val id = (str(m, "stream_id") ?: str(m, "id"))?.toIntOrNull() ?: return@readXtreamList
                channels.add(
                    Channel(
                        playlistId = playlist.id,
                        streamId = id.toString(),
                        name = str(m, "name") ?: str(m, "title") ?: "Unnamed movie",
                        logoUrl = str(m, "stream_icon") ?: str(m, "cover"),
                        streamUrl = xt.movieUrl(id, str(m, "container_extension")),
                        categoryId = firstCategory(m),
                        channelNumber = str(m, "num")?.trim()?.toIntOrNull() ?: 0,
                        contentType = ContentType.MOVIE,
                        rating = str(m, "rating")
                    )
                )
            }
        }.getOrThrow()
        return channels to categories
    }

    internal fun fetchXtreamSeries(
        playlist: Playlist,
        xt: XtreamUrlBuilder
    ): Pair<List<Channel>, List<Category>> {
        val channels = mutableListOf<Channel>()
        val categories = mutableListOf<Category>()
        runCatching {
            // Series categories are read the same way as movie categories, tagged with
            // ContentType.SERIES.
            val cats = readXtreamList(xt.seriesCategoriesUrl())
            cats.forEachIndexed { index, c ->
                val id = str(c, "category_id") ?: return@forEachIndexed
                categories.add(
                    Category(playlist.id, id, str(c, "category_name") ?: "Unnamed", index, ContentType.SERIES)
                )
            }
        }.getOrThrow()
        // Series have no stream URL of their own; episodes are loaded on demand by
        // [loadSeriesEpisodes]. Stored with an empty URL.
        runCatching {
            // Series ids come from series_id or id. An entry whose id does not parse as an Int is
            // skipped, and a failure partway through fails the refresh, as for movies.
            readXtreamList(xt.seriesListUrl()) { s ->
                val id = (str(s, "series_id") ?: str(s, "id"))?.toIntOrNull() ?: return@readXtreamList
                channels.add(
                    Channel(
                        playlistId = playlist.id,
                        streamId = id.toString(),
                        name = str(s, "name") ?: str(s, "title") ?: "Unnamed series",
                        logoUrl = str(s, "cover") ?: str(s, "stream_icon"),
                        streamUrl = "",
                        categoryId = firstCategory(s),
                        channelNumber = str(s, "num")?.trim()?.toIntOrNull() ?: 0,
                        contentType = ContentType.SERIES,
                        plot = str(s, "plot"),
                        rating = str(s, "rating")
                    )
                )
            }
        }.getOrThrow()
        return channels to categories
    }

    // ---- Stream-based Xtream list reading --------------------------------

    /** Client with long timeouts for the large playlist and catalogue downloads. */
    private val slowClient: OkHttpClient by lazy {
        // The client is built on first use. The timeouts are per connect, read or write operation,
        // not for the whole transfer, and the client uses HTTP/1.1 only.
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(180, TimeUnit.SECONDS)
            .writeTimeout(180, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .protocols(listOf(Protocol.HTTP_1_1))
            .build()
    }

    /**
     * Parses a big JSON list endpoint incrementally from the response stream and hands each
     * object to [onItem] as it is read, or collects them when no handler is given. The body is
     * never materialized as a String. Accepts a top-level array or an object whose values are
     * the entries.
     */
    private fun readXtreamList(url: String, onItem: ((JsonObject) -> Unit)? = null): List<JsonObject> {
        // out is filled only when no handler is given.
        val out = ArrayList<JsonObject>()
        // The sink sends each object either to the caller's handler or into out. This lets the
        // caller stream a large list without holding it in memory.
        val sink: (JsonObject) -> Unit = onItem ?: { obj -> out.add(obj) }
        slowClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("Server answered ${response.code}")
            val reader = JsonReader(requireNotNull(response.body).charStream())
            // Lenient mode lets the reader accept some malformed JSON instead of stopping at it.
            reader.isLenient = true
            // Only the first token is checked. A top-level string, number or null returns an empty
            // list without an error.
            when (reader.peek()) {
                JsonToken.BEGIN_ARRAY -> {
                    reader.beginArray()
                    while (reader.hasNext()) {
                        readEntry(reader, sink)
                    }
                    reader.endArray()
                }
                JsonToken.BEGIN_OBJECT -> {
                    reader.beginObject()
                    while (reader.hasNext()) {
                        // Only the values are entries; the keys are ignored.
                        reader.nextName()
                        readEntry(reader, sink)
                    }
                    reader.endObject()
                }
                else -> Unit
            }
        }
        return out
    }

    /** Reads one value; objects go to [onItem], anything unreadable or not an object is skipped. */
    private fun readEntry(reader: JsonReader, onItem: (JsonObject) -> Unit) {
        // parseReader reads exactly one value from the reader's current position. A parse failure
        // gives null, and the entry is skipped.
        val el = runCatching { JsonParser.parseReader(reader) }.getOrNull() ?: return
        // Exceptions thrown by the handler are also swallowed, so one bad item does not stop the
        // loop.
        if (el.isJsonObject) runCatching { onItem(el.asJsonObject) }
    }

    /** A field as text, tolerating providers that send numbers where this app asked for strings. */
    private fun str(obj: JsonObject, key: String): String? =
        jsonString(obj, key)?.trim()?.takeIf { it.isNotEmpty() && it != "null" }

    /** The category id of a movie/series entry, whichever of its two fields the panel filled. */
    private fun firstCategory(obj: JsonObject): String =
        str(obj, "category_id")
            ?: obj.get("category_ids")?.takeIf { it.isJsonArray }?.asJsonArray
                ?.firstNotNullOfOrNull { runCatching { it.asString }.getOrNull()?.takeIf(String::isNotBlank) }
            ?: Category.UNCATEGORIZED_ID

    /**
     * Adds a category for every (content type, category id) pair used by [channels] that has no
     * entry in [categories] yet — matched by (type, id), so a movie entry cannot suppress a
     * live category that merely shares its id.
     */
    private fun addMissingCategories(
        playlistId: Long,
        channels: List<Channel>,
        categories: MutableList<Category>
    ) {
        // Categories are keyed by the pair (content type, id). For example, LIVE "5" does not
        // count as known just because MOVIE "5" exists.
        val known = categories.mapTo(HashSet()) { it.contentType to it.categoryId }
        // New categories are numbered after the existing ones. With 10 known categories, the added
        // ones get orders 10, 11, and so on.
        var order = categories.size
        channels.asSequence()
            .map { it.contentType to it.categoryId }
            .distinct()
            .filter { it !in known }
            .forEach { (type, id) ->
                known += type to id
                // The category's name is its id, except for "Uncategorized", which becomes
                // "Other". Adding to known keeps a pair from being added twice.
                categories.add(Category(playlistId, id, if (id == Category.UNCATEGORIZED_ID) "Other" else id, order++, type))
            }
    }

    // ---- Series episodes (Xtream) ----------------------------------------

    /** Episode picker data: seasons → episodes, fetched on demand from `get_series_info`. */
    suspend fun loadSeriesEpisodes(playlistId: Long, seriesId: String): Result<List<Episode>> =
        withContext(Dispatchers.IO) {
            runCatching {
                // A missing playlist gives a failed Result with a readable message; nothing is
                // thrown past this function.
                val playlist = db.playlistDao().getById(playlistId)
                    ?: throw IllegalArgumentException(tr("Playlist not found"))
                // Only a null server is reported as a non-Xtream playlist. A missing username or
                // password throws from requireNotNull instead.
                val xt = XtreamUrlBuilder(
                    playlist.xtreamServer ?: throw IllegalArgumentException(tr("Series need an Xtream Codes playlist")),
                    requireNotNull(playlist.xtreamUsername),
                    requireNotNull(playlist.xtreamPassword)
                )
                val info = NetworkModule.xtreamVodService.getSeriesInfo(xt.seriesInfoUrl(seriesId))
                val episodes = mutableListOf<Episode>()
                // episodes is expected to be an object keyed by season. A missing or non-object
                // node gives an empty list, not an error.
                val episodesNode = info.get("episodes")
                if (episodesNode != null && episodesNode.isJsonObject) {
                    for ((seasonKey, value) in episodesNode.asJsonObject.entrySet()) {
                        if (!value.isJsonArray) continue
                        // Season keys are parsed as numbers, so "2" gives season 2 and a
                        // non-numeric key gives season 0.
                        val season = seasonKey.toIntOrNull() ?: 0
                        value.asJsonArray.forEach { el ->
                            if (!el.isJsonObject) return@forEach
                            val e = el.asJsonObject
                            // Episodes without an id are skipped, because the id is needed to
                            // build the playback URL.
                            val id = jsonString(e, "id") ?: return@forEach
                            // A missing episode_num becomes 0, which also makes the fallback title
                            // "Episode 0".
                            val number = jsonString(e, "episode_num")?.toIntOrNull() ?: 0
                            episodes.add(
                                Episode(
                                    id = id,
                                    title = jsonString(e, "title") ?: trf("Episode {0}", number),
                                    season = season,
                                    episodeNum = number,
                                    streamUrl = xt.episodeUrl(id, jsonString(e, "container_extension"))
                                )
                            )
                        }
                    }
                }
                // The list is sorted by season and then by episode number. The sort is stable, so
                // episodes with equal keys keep the provider's order.
                episodes.sortedWith(compareBy(Episode::season, Episode::episodeNum))
            }
        }

    // ---- Movie info (Xtream VOD) -----------------------------------------

    data class MovieInfo(
        val plot: String?,
        val genre: String?,
        val year: String?,
        val duration: String?,
        val cast: String?,
        val director: String?,
        /** Full-size cover from the VOD info. */
        val cover: String? = null
    )

    /** Movie details, fetched on demand from `get_vod_info`. Providers vary: tolerate gaps. */
    suspend fun loadMovieInfo(channel: Channel): Result<MovieInfo> =
        withContext(Dispatchers.IO) {
            runCatching {
                // The playlist is found through the channel's playlistId, and a missing playlist
                // becomes a failed Result.
                val playlist = db.playlistDao().getById(channel.playlistId)
                    ?: throw IllegalArgumentException(tr("Playlist not found"))
                val xt = XtreamUrlBuilder(
                    playlist.xtreamServer ?: throw IllegalArgumentException(tr("Summaries need an Xtream Codes playlist")),
                    requireNotNull(playlist.xtreamUsername),
                    requireNotNull(playlist.xtreamPassword)
                )
                val root = NetworkModule.xtreamVodService.getVodInfo(xt.vodInfoUrl(channel.streamId))
                // A missing or non-object info field gives a failed Result with "No details
                // available" instead of a blank details screen.
                val info = (root.get("info")?.takeIf { it.isJsonObject }?.asJsonObject
                    ?: throw IllegalStateException(tr("No details available")))
                MovieInfo(
                    plot = info.firstValue("plot", "description"),
                    genre = info.firstValue("genre"),
                    year = info.firstValue("releasedate", "release_date", "year")?.take(4),
                    duration = info.firstValue("duration"),
                    cast = info.firstValue("cast", "actors"),
                    director = info.firstValue("director"),
                    cover = info.firstValue("movie_image", "cover_big", "cover", "poster")
                )
            }
        }

    /** First non-blank string among [keys] in a (provider-sloppy) JSON object — values as text. */
    private fun JsonObject.firstValue(vararg keys: String): String? {
        // Keys are tried in the order given, and blank values are skipped. For example, a blank
        // plot with a filled description returns the description.
        for (k in keys) {
            val s = jsonString(this, k)?.takeIf { it.isNotBlank() }
            if (s != null) return s
        }
        return null
    }

    /**
     * A single usable cover for a movie or series, read from the provider's info call. Null
     * when the playlist isn't an Xtream one or the provider has none.
     */
    suspend fun loadCoverFallback(channel: Channel): String? = withContext(Dispatchers.IO) {
        // Every failure, including a non-Xtream playlist caught by requireNotNull, becomes null
        // through getOrElse.
        runCatching {
            val playlist = requireNotNull(db.playlistDao().getById(channel.playlistId))
            val xt = XtreamUrlBuilder(
                requireNotNull(playlist.xtreamServer),
                requireNotNull(playlist.xtreamUsername),
                requireNotNull(playlist.xtreamPassword)
            )
            // Only series use the series info call. Any other content type, including live, uses
            // the VOD info call.
            val root = if (channel.contentType == ContentType.SERIES) {
                NetworkModule.xtreamVodService.getSeriesInfo(xt.seriesInfoUrl(channel.streamId))
            } else {
                NetworkModule.xtreamVodService.getVodInfo(xt.vodInfoUrl(channel.streamId))
            }
            // "cover" is tried first here, unlike in loadMovieInfo. If no named key matches, the
            // first backdrop_path entry is used when it reads as a string.
            root.get("info")?.takeIf { it.isJsonObject }?.asJsonObject
                ?.firstValue("cover", "movie_image", "cover_big", "poster")
                ?: root.get("info")
                    ?.takeIf { it.isJsonObject }?.asJsonObject
                    ?.get("backdrop_path")
                    ?.takeIf { it.isJsonArray && it.asJsonArray.size() > 0 }
                    ?.let { runCatching { it.asJsonArray[0].asString }.getOrNull() }
        }.getOrElse { null }
    }

    /** Text, even when the provider sent a number (`"rating": 7.2`, `"plot": 0`). */
    private fun jsonString(obj: JsonObject, key: String): String? {
        // An absent key and a JSON null both give null.
        val el = obj.get(key) ?: return null
        if (el.isJsonNull) return null
        return try {
            // Numbers and booleans come back as their text, so 7.2 gives "7.2". Nested objects
            // throw, and the exception is caught as null.
            el.asString // asString converts primitives
        } catch (e: Exception) {
            null
        }
    }

    // ---- Activation / deletion -------------------------------------------

    /**
     * Makes [id] the ACTIVE playlist (the single one being browsed), switching it on first —
     * you can only browse something that's enabled.
     */
    suspend fun switchActive(id: Long) {
        // Enabling and switching in one transaction means the active playlist is never a disabled
        // one between the two writes.
        db.withTransaction {
            db.playlistDao().setEnabled(id, true)
            db.playlistDao().switchTo(id)
        }
    }

    /**
     * Toggles whether [id] is part of the combined list. Returns a reason string when the change
     * is refused (turning the last one off would blank every screen), null on success. When a
     * playlist is switched off while it was the active one, the active flag moves to another
     * enabled playlist.
     */
    suspend fun setEnabled(id: Long, on: Boolean): String? = db.withTransaction {
        // The whole check-then-write runs in one transaction, and the block's value becomes the
        // return value.
        val all = db.playlistDao().getAll()
        // An unknown id returns null, the success value, and nothing is changed.
        val target = all.firstOrNull { it.id == id } ?: return@withTransaction null
        if (!on) {
            // Only the other enabled playlists count toward the rule that one playlist must stay
            // on.
            val stillOn = all.filter { it.id != id && it.isEnabled }
            if (stillOn.isEmpty()) {
                return@withTransaction tr("At least one playlist has to stay on.")
            }
            db.playlistDao().setEnabled(id, false)
            // The active flag moves to the first remaining enabled playlist in getAll order.
            if (target.isActive) db.playlistDao().switchTo(stillOn.first().id)
        } else {
            db.playlistDao().setEnabled(id, true)
            // Enabling a playlist also makes it active when no playlist is active at all.
            if (all.none { it.isActive }) db.playlistDao().switchTo(id)
        }
        null
    }

    /** Deletes a playlist and, if it was active, activates another so the UI isn't stranded. */
    suspend fun delete(playlist: Playlist) {
        withContext(Dispatchers.IO) {
            // Deleting and reassigning the active flag commit together, so no moment is left with
            // the active playlist deleted and no replacement.
            db.withTransaction {
                db.playlistDao().delete(playlist)
                if (playlist.isActive) {
                    // The replacement is the first enabled playlist left, else any one left, which
                    // switchActive turns on. isActive is read from the passed-in object, not re-read
                    // from the database.
                    db.playlistDao().getAll().let { all -> all.firstOrNull { it.isEnabled } ?: all.firstOrNull() }
                        ?.let { switchActive(it.id) }
                }
            }
        }
    }

    /**
     * This hands the active flag to id through switchTo; nothing here checks whether another
     * playlist is already active.
     */
    private suspend fun makeActive(id: Long) {
        db.playlistDao().switchTo(id)
    }
}
