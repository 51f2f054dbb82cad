package com.custom.iptvplayer.data.repository

import com.custom.iptvplayer.data.local.AppDatabase
import com.custom.iptvplayer.data.model.EpgProgram
import com.custom.iptvplayer.data.parser.XmltvParser
import com.custom.iptvplayer.data.remote.NetworkModule
import com.custom.iptvplayer.util.tr
import com.custom.iptvplayer.util.trf
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads and stores an XMLTV (TV guide) file.
 */
class EpgRepository(private val db: AppDatabase) {

    /**
     * Starts idle; refreshEpg sets it to refreshing, then replaces it with a failure message, an
     * empty-guide message or no message at all.
     */
    private val _status = MutableStateFlow(EpgStatus())
    val status: StateFlow<EpgStatus> = _status

    // Serialise refreshes so concurrent calls can't race and double-write the guide.
    private val mutex = Mutex()

    // The guide URL whose data is currently in the cache (null = none loaded yet).
    private var loadedUrl: String? = null

    // A dedicated client with a longer read timeout than the shared one.
    private val client: OkHttpClient by lazy {
        // Built from the shared client on the first download, so it keeps the shared client's
        // settings and changes only the timeouts.
        NetworkModule.okHttpClient.newBuilder()
            .readTimeout(180, TimeUnit.SECONDS)
            .callTimeout(0, TimeUnit.SECONDS)   // no overall cap; the read timeout bounds stalls
            .build()
    }

    /**
     * Make sure the cache holds the guide for [epgUrl]. Reuses what's already
     * stored if it still has upcoming programmes and was loaded for the same URL
     * (or nothing was loaded yet); otherwise re-downloads.
     */
    suspend fun ensureLoaded(epgUrl: String) {
        // Counts stored programmes after the current time, so a cache holding only finished
        // programmes counts as empty.
        val hasUpcoming = db.epgDao().countFuture(System.currentTimeMillis()) > 0
        // Right after start-up, loadedUrl is null, so any cached guide with upcoming programmes is
        // accepted and tied to this URL; a different URL later forces a download.
        if (hasUpcoming && (loadedUrl == null || loadedUrl == epgUrl)) {
            loadedUrl = epgUrl
            return
        }
        refreshEpg(epgUrl)
    }

    /** Download + parse + store. */
    suspend fun refreshEpg(epgUrl: String): Result<Int> = withContext(Dispatchers.IO) {
        // The lock covers the whole download, parse and store, so a second caller waits and then
        // downloads again rather than sharing the first result.
        mutex.withLock {
        _status.value = EpgStatus(loading = true)
        runCatching {
            // A provider can publish several guide files; fetch them all,
            // skipping any that fail.
            val programs = ArrayList<EpgProgram>()
            var lastError: Throwable? = null
            epgUrl.split(",").map { it.trim() }.filter { it.startsWith("http") }.forEach { url ->
                try {
                    programs += download(url)
                } catch (t: Throwable) {
                    lastError = t
                }
            }
            // Fails only when no programmes were gathered at all: it rethrows the last download
            // error, or reports an empty guide when nothing failed or no http(s) URL was given.
            if (programs.isEmpty()) throw lastError ?: IllegalStateException("The guide file had no programmes")

            // Keep only a relevant window (recent past + a few days ahead).
            val now = System.currentTimeMillis()
            // With now at 10:00, the window runs from 08:00 today to 10:00 three days ahead; a
            // programme is kept if it overlaps that span at all.
            val from = now - 2 * 3_600_000L
            val to = now + 3 * 24 * 3_600_000L
            val windowed = programs.filter { it.endTimeMillis > from && it.startTimeMillis < to }

            // The old guide is cleared before the new rows go in, so no programmes from earlier
            // downloads are mixed in; 4500 rows are inserted as 2000, 2000 and 500.
            db.epgDao().clearAll()
            windowed.chunked(2000).forEach { db.epgDao().insertAll(it) }
            windowed.size
        }.also { result ->
            loadedUrl = epgUrl
            // loadedUrl is set even when the refresh fails, so a later ensureLoaded for the same
            // URL reuses any upcoming programmes still in the cache.
            val failure = result.exceptionOrNull()
            _status.value = if (failure != null) {
                EpgStatus(message = trf("Couldn't load the TV guide: {0}",
                    failure.message ?: failure::class.java.simpleName))
            } else {
                val n = result.getOrThrow()
                EpgStatus(message = if (n == 0) tr("Guide loaded but it has no upcoming programmes.") else null)
            }
        }
        }  // end mutex
    }

    /** Fetch one guide URL; transparently gunzips it if needed (by header). */
    private fun download(url: String): List<EpgProgram> {
        val request = Request.Builder().url(url).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("Guide server answered ${response.code}")
            // The buffer lets the stream be marked and rewound after the first two bytes are
            // peeked.
            val raw = requireNotNull(response.body).byteStream().buffered(64 * 1024)
            raw.mark(2)
            val b0 = raw.read(); val b1 = raw.read(); raw.reset()
            // These are the two gzip magic bytes; reset() has already rewound, so the parser or
            // GZIPInputStream reads from the first byte.
            val isGzip = b0 == 0x1f && b1 == 0x8b
            val stream = if (isGzip) GZIPInputStream(raw, 64 * 1024) else raw
            return stream.use { XmltvParser.parse(it) }
        }
    }

    // --- Queries (feed the UI) ----------------------------------------

    fun observeUpcoming(epgChannelId: String, fromMillis: Long = System.currentTimeMillis()): Flow<List<EpgProgram>> =
        db.epgDao().observeUpcoming(epgChannelId, fromMillis, limit = 20)

    /**
     * Looks up the programme for this channel at the current time, or null if none is stored.
     */
    suspend fun getCurrentProgram(epgChannelId: String): EpgProgram? =
        db.epgDao().getCurrentProgram(epgChannelId, System.currentTimeMillis())

    /**
     * Each observe query returns a Room-style Flow from the DAO, which emits again whenever
     * refreshEpg rewrites the table.
     */
    fun observeNext(nowMillis: Long): Flow<List<EpgProgram>> = db.epgDao().observeNext(nowMillis)

    fun observeCurrent(nowMillis: Long): Flow<List<EpgProgram>> = db.epgDao().observeCurrent(nowMillis)

    fun observeWindow(fromMillis: Long, toMillis: Long): Flow<List<EpgProgram>> =
        db.epgDao().observeWindow(fromMillis, toMillis)

    fun observeForChannelsInWindow(channelIds: List<String>, fromMillis: Long, toMillis: Long): Flow<List<EpgProgram>> =
        db.epgDao().observeForChannelsInWindow(channelIds, fromMillis, toMillis)

}
