package com.custom.iptvplayer

import com.custom.iptvplayer.data.local.AppDatabase
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.ContentType
import com.custom.iptvplayer.data.model.PlaylistType
import com.custom.iptvplayer.data.model.WatchHistory
import com.custom.iptvplayer.data.parser.XmltvParser
import com.custom.iptvplayer.data.repository.ChannelRepository
import com.custom.iptvplayer.data.repository.EpgRepository
import com.custom.iptvplayer.data.repository.HistoryRepository
import com.custom.iptvplayer.data.repository.PlaylistRepository
import com.custom.iptvplayer.data.repository.deleteAndSwitch
import com.custom.iptvplayer.desktop.AppState
import com.custom.iptvplayer.desktop.Cat
import com.custom.iptvplayer.desktop.Screen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder

/** The playlist, browsing, guide and library jobs, run against the provider stand-in in stubs/. */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class PlaylistJobsTest {
    private val server = System.getenv("PROVIDER_URL") ?: "http://127.0.0.1:8765"
    private val db = AppDatabase.getInstance()
    private val repo = PlaylistRepository(db)
    private val channels = ChannelRepository(db)

    /**
     * Looks a playlist up by name; first throws when none of that name is stored, for example when
     * the test that adds it has not run.
     */
    private suspend fun playlist(name: String) = db.playlistDao().getAll().first { it.name == name }

    @Test @Order(1)
    fun addM3uPlaylistBecomesActiveWithItsChannelsAndGuideLink() = runBlocking<Unit> {
        // The link has a leading space and a trailing newline, yet the add succeeds, so the link
        // is trimmed before use.
        val p = repo.addM3UPlaylist("M3U", " $server/playlist.m3u\n", null).getOrThrow()
        val stored = playlist("M3U")
        assertTrue(stored.isActive)
        assertEquals("$server/xmltv.php?username=demo&password=demo", stored.epgUrl)
        val live = channels.observeChannels(p.id, ContentType.LIVE).first()
        assertEquals(listOf("World News", "City News", "Match Day", "Odd Channel"), live.map { it.name })
        assertEquals(listOf("News", "Sports"), channels.observeCategories(p.id).first().map { it.name })
        // The four live channels split 2/1/1. The one without a category is counted under
        // Uncategorized, while observeCategories above lists only News and Sports.
        assertEquals(mapOf("News" to 2, "Sports" to 1, "Uncategorized" to 1),
            channels.observeCategoryCounts(p.id).first().associate { it.categoryId to it.total })
    }

    @Test @Order(2)
    fun addPlaylistErrorsAreInPlainWordsAndLeaveNothingBehind() = runBlocking<Unit> {
        // Every failing add below must leave this playlist count unchanged, which is checked at
        // the end.
        val before = db.playlistDao().getAll().size
        val wrong = repo.addXtreamPlaylist("X", server, "demo", "nope").exceptionOrNull()!!.message!!
        assertEquals("Login failed. The username or password is wrong.", wrong)
        assertEquals("This account has expired. Contact your provider.",
            repo.addXtreamPlaylist("X", server, "old", "old").exceptionOrNull()!!.message)
        // A .invalid host never resolves, so this gives the server-not-found message.
        assertTrue(repo.addM3UPlaylist("X", "http://no-such-host.invalid/list.m3u", null)
            .exceptionOrNull()!!.message!!.startsWith("Couldn't find that server"))
        assertTrue(repo.addM3UPlaylist("X", "$server/missing.m3u", null).exceptionOrNull()!!.message!!.contains("404"))
        // The PNG downloads without error but is not a channel list, so this checks the content
        // rather than the HTTP status.
        assertTrue(repo.addM3UPlaylist("X", "$server/logo/1.png", null).exceptionOrNull()!!.message!!
            .startsWith("That link didn't give back a channel list"))
        assertEquals(before, db.playlistDao().getAll().size)
    }

    @Test @Order(3)
    fun addXtreamPlaylistLoadsLiveMoviesSeriesAndAccount() = runBlocking<Unit> {
        val p = repo.addXtreamPlaylist("Xtream", server, "demo", "demo").getOrThrow()
        val stored = playlist("Xtream")
        assertTrue(stored.isActive)
        assertEquals(2, stored.maxConnections)
        assertTrue(stored.expiresAt!! > System.currentTimeMillis())
        assertEquals(4, channels.observeChannels(p.id, ContentType.LIVE).first().size)
        assertEquals(listOf("The Long Road"), channels.observeChannels(p.id, ContentType.MOVIE).first().map { it.name })
        assertEquals(listOf("Office Days"), channels.observeChannels(p.id, ContentType.SERIES).first().map { it.name })
        assertEquals("$server/xmltv.php?username=demo&password=demo", stored.epgUrl)
    }

    @Test @Order(4)
    fun getPhpLinkThatFailsAsM3uFallsBackToXtreamLogin() = runBlocking<Unit> {
        // The provider knows no list of that type, so the download answers 404.
        val p = repo.addM3UPlaylist("Fallback", "$server/get.php?username=demo&password=demo&type=xml", null)
        // The result is an Xtream playlist with the username from the get.php query, reached after
        // the M3U download answered 404.
        val stored = db.playlistDao().getAll().single { it.id == p.getOrThrow().id }
        assertEquals(PlaylistType.XTREAM, stored.type)
        assertEquals("demo", stored.xtreamUsername)
    }

    @Test @Order(5)
    fun movieDetailsCoversAndSeriesEpisodesComeFromTheProvider() = runBlocking<Unit> {
        val p = playlist("Xtream")
        val movie = channels.observeChannels(p.id, ContentType.MOVIE).first().single()
        // Year and director come from the details loaded here, while the rating is already on the
        // channel stored by the catalogue load.
        val info = repo.loadMovieInfo(movie).getOrThrow()
        assertEquals("2021", info.year)
        assertEquals("7.5", movie.rating)
        assertEquals("D. Rector", info.director)
        assertEquals("$server/logo/501.png", repo.loadCoverFallback(movie))
        val series = channels.observeChannels(p.id, ContentType.SERIES).first().single()
        assertEquals("$server/logo/701.png", repo.loadCoverFallback(series))
        // Episodes come back ordered by season, then episode number, and the first link has the
        // server/series/user/password/file form.
        val eps = repo.loadSeriesEpisodes(p.id, series.streamId).getOrThrow()
        assertEquals(listOf(1 to 1, 1 to 2, 2 to 1), eps.map { it.season to it.episodeNum })
        assertEquals("$server/series/demo/demo/7011.wav", eps.first().streamUrl)
        val m3u = playlist("M3U")
        assertEquals("Series need an Xtream Codes playlist",
            repo.loadSeriesEpisodes(m3u.id, "701").exceptionOrNull()!!.message)
        assertNull(repo.loadCoverFallback(channels.observeChannels(m3u.id).first().first()))
    }

    @Test @Order(6)
    fun guideLoadsPlainGzipAndSeveralLinks() = runBlocking<Unit> {
        val epg = EpgRepository(db)
        val now = System.currentTimeMillis()
        // The gzip link and the plain link both report 4. In the second call the missing link
        // after the comma does not fail the refresh.
        assertEquals(4, epg.refreshEpg("$server/xmltv.xml.gz?username=demo&password=demo").getOrThrow())
        assertEquals(4, epg.refreshEpg("$server/xmltv.php?username=demo&password=demo, $server/missing.xml").getOrThrow())
        // now is taken before loading, and the guide must cover it: three programmes on now, and
        // Weather next on news.one.
        assertEquals(setOf("Morning News", "Local Report", "Live Match"), epg.observeCurrent(now).first().map { it.title }.toSet())
        assertEquals("Weather", epg.observeNext(now).first().single { it.epgChannelId == "news.one" }.title)
        // With only the missing link the refresh fails, and the status flow holds the message.
        assertTrue(epg.refreshEpg("$server/missing.xml").isFailure)
        assertTrue(epg.status.value.message!!.startsWith("Couldn't load the TV guide"))
    }

    @Test
    fun xmltvTimesKeepTheirOffsets() {
        // "+0100" is an hour ahead of UTC, "-0500" five hours behind; no offset is UTC.
        assertEquals(1_704_137_400_000L, XmltvParser.parseTime("20240101203000 +0100"))
        // The same wall time with +0100 is 3,600,000 ms below the no-offset value, and with -0500
        // 18,000,000 ms above it: 1,704,141,000,000 − 3,600,000 = 1,704,137,400,000.
        assertEquals(1_704_159_000_000L, XmltvParser.parseTime("20240101203000 -0500"))
        assertEquals(1_704_141_000_000L, XmltvParser.parseTime("20240101203000"))
        // Text that is not a time parses to 0 rather than throwing.
        assertEquals(0L, XmltvParser.parseTime("soon"))
    }

    @Test @Order(7)
    fun hiddenCategoriesLeaveListsAndCountsAndComeBack() = runBlocking<Unit> {
        val p = playlist("M3U")
        // Hiding News takes its two channels out of the list, the categories and the search.
        // observeAllCategories still lists it, so it can be switched back on.
        channels.setHidden(p.id, ContentType.LIVE, listOf("News"), true)
        assertEquals(listOf("Match Day", "Odd Channel"), channels.observeChannels(p.id).first().map { it.name })
        assertEquals(listOf("Sports"), channels.observeCategories(p.id).first().map { it.name })
        assertEquals(2, channels.observeAllCategories(p.id, ContentType.LIVE).first().size)
        assertEquals(listOf("News"), channels.observeHidden(p.id, ContentType.LIVE).first().map { it.categoryId })
        assertTrue(channels.searchAcross(listOf(p.id), "news").first().isEmpty())
        channels.setHidden(p.id, ContentType.LIVE, listOf("News"), false)
        // After unhiding, the upper-case query finds both News channels, so search ignores case.
        assertEquals(2, channels.searchAcross(listOf(p.id), "NEWS").first().size)
    }

    @Test @Order(8)
    fun homeRowsSearchAndResumeGoThroughAppState() = runBlocking<Unit> {
        // Scope for AppState's coroutines; SupervisorJob keeps one failing child from cancelling
        // the rest, and the finally block cancels it all.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            // AppState refreshes the account details as it starts; stored already, they change nothing.
            repo.refreshAccountInfo()
            val m3u = playlist("M3U")
            repo.switchActive(m3u.id)
            val state = AppState(scope)
            // Waits up to 5 s for the first value that passes check; on timeout withTimeout
            // throws, failing the test.
            suspend fun <T> StateFlow<T>.waitFor(check: (T) -> Boolean): T = withTimeout(5_000) { first(check) }
            // For each newly active playlist AppState resets the category, loads the guide and then
            // sets the clock; categories are picked once it has (if it already had, nothing changes).
            val built = state.nowMillis.value
            withTimeoutOrNull(3_000) { state.nowMillis.first { it != built } }
            assertEquals(m3u.id, state.active.value?.id)
            state.counts.waitFor { it == mapOf("News" to 2, "Sports" to 1, "Uncategorized" to 1) }
            state.selectCategory("\u0000uncat")
            state.items.waitFor { list -> list.map { it.name } == listOf("Odd Channel") }
            // null clears the category, so all four live channels come back.
            state.selectCategory(null)
            state.items.waitFor { it.size == 4 }

            // One character does not search every playlist; it narrows the list of this one.
            state.query.value = "n"
            // City News, Odd Channel and World News contain an n and Match Day does not; the list
            // comes out in name order.
            state.items.waitFor { list -> list.map { it.name } == listOf("City News", "Odd Channel", "World News") }
            // After 600 ms the results across playlists are still empty, so one character started
            // no such search.
            delay(600)
            assertTrue(state.searchResults.value.isEmpty())
            state.query.value = "ne"
            // World News is in both the M3U and the Xtream lists, so two characters find it at
            // least twice, from at least two playlists.
            val found = state.searchResults.waitFor { list -> list.count { it.name == "World News" } >= 2 }
            assertTrue(found.map { it.playlistId }.toSet().size >= 2)
            state.query.value = ""

            // A movie watched part-way is under Continue watching and opens where it was left.
            val xtream = playlist("Xtream")
            // AppState sets the clock for each newly active playlist, so zeroing it first lets the
            // wait below see the switch handled.
            state.nowMillis.value = 0
            repo.switchActive(xtream.id)
            state.nowMillis.waitFor { it > 0 }
            val movie = channels.observeChannels(xtream.id, ContentType.MOVIE).first().single()
            // 60,000 of 6,000,000 ms watched is 1 %, so the movie counts as part-way.
            state.saveProgress(movie, 60_000, 6_000_000)
            state.setTab(ContentType.MOVIE)
            state.selectCategory(Cat.RECENT)
            state.items.waitFor { list -> list.map { it.name } == listOf("The Long Road") }
            state.open(movie)
            // screen is not read through a flow here, so it is polled every 50 ms for up to 5 s.
            withTimeout(5_000) { while (state.screen !is Screen.Player) delay(50) }
            assertEquals(60_000L, (state.screen as Screen.Player).startMs)
            // Watched to the end, it leaves the list.
            state.saveProgress(movie, 5_990_000, 6_000_000)
            // 5,990,000 of 6,000,000 ms is 99.8 %, which this test expects to count as finished.
            state.items.waitFor { it.isEmpty() }
            // Clear, on the Continue watching row, empties the list.
            state.saveProgress(movie, 60_000, 6_000_000)
            state.items.waitFor { it.isNotEmpty() }
            state.clearHistory()
            state.items.waitFor { it.isEmpty() }
        } finally {
            scope.cancel()
        }
    }

    @Test @Order(9)
    fun favouritesSurviveRefreshAndOneSwitchedOnPlaylistStays() = runBlocking<Unit> {
        val p = playlist("M3U")
        val ch = channels.observeChannels(p.id).first().first()
        // The favourite is set before the refresh, and afterwards it is still listed under the
        // same name.
        channels.toggleFavorite(ch.id, true)
        repo.refreshPlaylist(p).getOrThrow()
        assertEquals(listOf(ch.name), channels.observeFavorites(p.id).first().map { it.name })
        // A list that can't be downloaded fails the refresh and leaves the stored catalogue as it was.
        val xtream = playlist("Xtream")
        var broken = ""
        // Proxy on a free port (0) that forwards each request to the server. A request whose query
        // ends with action= and the current broken value gets a 500 instead.
        val proxy = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val body = if (ex.requestURI.rawQuery.orEmpty().endsWith("action=$broken")) ByteArray(0)
                    else URL("$server${ex.requestURI}").readBytes()
                // A length of -1 sends the 500 with no body; a 200 sends the exact length.
                ex.sendResponseHeaders(if (body.isEmpty()) 500 else 200, if (body.isEmpty()) -1 else body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            // Each of the four downloads is broken in turn. The handler reads broken at request
            // time, so it must be set before the refresh.
            for (action in listOf("get_vod_categories", "get_vod_streams", "get_series_categories", "get_series")) {
                broken = action
                // copy points only this refresh at the proxy; the stored playlist keeps the real
                // server.
                assertTrue(repo.refreshPlaylist(xtream.copy(xtreamServer = "http://127.0.0.1:${proxy.address.port}")).isFailure)
                for (type in listOf(ContentType.MOVIE, ContentType.SERIES)) {
                    // After each failed refresh, one movie and one series, each with a single
                    // Drama or Comedy category, are still stored.
                    assertEquals(1, channels.observeChannels(xtream.id, type).first().size)
                    assertTrue(channels.observeCategories(xtream.id, type).first().single().name in setOf("Drama", "Comedy"))
                }
            }
        } finally {
            proxy.stop(0)
        }
        // setEnabled gives null on success and a message on refusal. Turning every other playlist
        // off first leaves p as the last one on.
        for (other in db.playlistDao().getAll().filter { it.id != p.id }) assertNull(repo.setEnabled(other.id, false))
        assertEquals("At least one playlist has to stay on.", repo.setEnabled(p.id, false))
        // Turns the others back on so the next test starts from all playlists on.
        for (other in db.playlistDao().getAll().filter { it.id != p.id }) repo.setEnabled(other.id, true)
    }

    @Test @Order(10)
    fun libraryIsWrittenToTheDataFolderAndDeleteMovesTheActiveFlag() = runBlocking<Unit> {
        val history = HistoryRepository(db)
        val p = playlist("Xtream")
        val movie = channels.observeChannels(p.id, ContentType.MOVIE).first().single()
        history.upsert(WatchHistory(movie.streamUrl, p.id, movie.id, movie.streamId, movie.name, null, movie.categoryId,
            "MOVIE", 60_000, 6_000_000, System.currentTimeMillis()))
        assertEquals(listOf(movie.streamUrl), history.observe(p.id).first().map { it.streamUrl })
        // Writes the library now so the files below can be read straight away.
        db.saveNow()
        val dir = AppDatabase.dataDir()
        val user = GZIPInputStream(File(dir, "user.json.gz").inputStream()).reader().readText()
        assertTrue(user.contains("\"positionMs\":60000") && user.contains("\"name\":\"Xtream\""))
        assertTrue(File(dir, "channels.json.gz").length() > 0)
        val active = db.playlistDao().getAll().single { it.isActive }
        // Deleting the active playlist must hand the active flag to exactly one remaining playlist
        // and remove the deleted playlist's channels.
        repo.deleteAndSwitch(active)
        assertNull(db.playlistDao().getById(active.id))
        assertNotNull(db.playlistDao().getAll().singleOrNull { it.isActive })
        assertTrue(channels.observeChannels(active.id).first().isEmpty())
    }
}
