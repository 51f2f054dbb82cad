/*
 * Keeps the whole IPTV library (playlists, channels, categories, hidden categories, watch history
 * and EPG) in memory behind one lock, and exposes it through four DAO objects whose reads are
 * Flows recomputed when a version counter changes. Every mutation edits the collections under the
 * lock and then calls change(), which bumps dataVersion or epgVersion, or only marks a pending
 * bump while transaction() is active. The watch and watchEpg helpers turn those versions into
 * fresh query results off the main thread. A debounced collector on dataVersion calls saveNow(),
 * which always writes the user blob and writes the channels blob only when channelsVersion has
 * moved past the last saved value. getInstance() builds the singleton, loads it from disk and then
 * starts autosave, in that order.
 */
package com.custom.iptvplayer.data.local

import com.custom.iptvplayer.data.local.dao.ChannelDao
import com.custom.iptvplayer.data.local.dao.EpgDao
import com.custom.iptvplayer.data.local.dao.HistoryDao
import com.custom.iptvplayer.data.local.dao.PlaylistDao
import com.custom.iptvplayer.data.model.Category
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.ContentType
import com.custom.iptvplayer.data.model.EpgProgram
import com.custom.iptvplayer.data.model.HiddenCategory
import com.custom.iptvplayer.data.model.Playlist
import com.custom.iptvplayer.data.model.WatchHistory
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import com.custom.iptvplayer.data.local.dao.CategoryCount
import com.custom.iptvplayer.data.local.dao.CategoryNameRow
import com.custom.iptvplayer.data.local.dao.MergedCategoryRow
import kotlinx.coroutines.flow.onEach

/**
 * Library in RAM with reactive StateFlow versions, persisted to two
 * GZip-JSON blobs in a fixed per-user data directory (%APPDATA%\MiniTVPro):
 *
 *   user.json.gz     — playlists, hidden categories, watch history,
 *                      favorite channel ids
 *   channels.json.gz — channels + categories (re-written ONLY when the
 *                      channel data actually changed)
 *
 * EPG is kept in memory only. A history-only change rewrites user.json
 * and nothing else. All accesses are performed with synchronized on one
 * lock; saves are debounced and run on the IO dispatcher.
 */
class AppDatabase private constructor(private val dir: File) {

    // ── In-memory library ────────────────────────────────────────────
    internal val lock = Any()
    /**
     * Kept in insertion order. PlaylistDaoImpl sorts by id on every read, and its insert replaces
     * an entry that has the same id by removing it and appending the new one.
     */
    internal val playlists = ArrayList<Playlist>()
    /**
     * Order matters here: insertChannels appends in call order, and ids come from nextChannelId unless
     * the caller supplied one.
     */
    internal val channels = ArrayList<Channel>()
    internal val categories = ArrayList<Category>()
    /**
     * isHidden looks entries up by exact HiddenCategory equality, so set membership is the whole
     * visibility test.
     */
    internal val hidden = LinkedHashSet<HiddenCategory>()
    /**
     * Keyed by streamUrl, so upserting an entry with the same URL replaces the previous one rather
     * than adding a second.
     */
    internal val history = LinkedHashMap<String, WatchHistory>()
    /**
     * Every EPG mutation replaces this with a new list instead of editing it in place. A reader
     * that took the reference under the lock can therefore filter it afterwards without holding
     * the lock.
     */
    internal var epg: List<EpgProgram> = emptyList()
    /**
     * Next id handed to a playlist inserted with an id of 0 or below. load() resets it to the
     * highest loaded id plus one.
     */
    internal var nextPlaylistId = 1L
    /**
     * Next id for channels inserted with id 0, reset by the same rule as nextPlaylistId. For
     * example, loaded ids 1..500 give 501, and an empty library gives 1.
     */
    private var nextChannelId = 1L
    // Auto-generated EPG ids — EPG lives only in memory, so a counter
    // is enough.
    private var nextEpgId = 1L

    /** Bumped on every data change; channels/user section. */
    private val dataVersion = MutableStateFlow(0L)
    /** Bumped only on EPG changes — the EPG flows listen to THIS
     *  version alone. */
    private val epgVersion = MutableStateFlow(0L)

    /** Batched mutations: inside `transaction {}` change() only
     *  records a pending flag; one version bump fires after the whole
     *  block. */
    private val txDepth = AtomicInteger(0)
    /**
     * Only set while txDepth is above zero. The outermost transaction() clears it and turns it
     * into a single dataVersion bump.
     */
    private var pendingData = false
    private var pendingEpg = false
    /**
     * Outside a transaction, each call immediately increments one StateFlow. That re-runs every
     * watch or watchEpg flow collecting it and, for dataVersion, restarts the autosave debounce.
     */
    internal fun change(epgOnly: Boolean = false) {
        // Under the same monitor as the flush in transaction(), so a flag is never set after the
        // flush has checked it.
        synchronized(txDepth) {
            if (txDepth.get() > 0) {
                if (epgOnly) pendingEpg = true else pendingData = true
            } else if (epgOnly) epgVersion.value++ else dataVersion.value++
        }
    }

    /**
     * Nested calls only adjust the depth. The flush happens when the counter returns to zero,
     * inside finally, so it also runs when block throws. Example: insertChannels and insertCategories
     * inside one transaction set pendingData twice but produce one dataVersion increment, so
     * observers recompute once. Those methods increment channelsVersion directly, and that bump is
     * not deferred.
     */
    suspend fun <R> transaction(block: suspend () -> R): R {
        txDepth.incrementAndGet()
        try {
            return block()
        } finally {
            synchronized(txDepth) {
                if (txDepth.decrementAndGet() == 0) {
                    // The two flags are checked independently, so a block that touched both channels
                    // and EPG bumps both versions.
                    if (pendingData) { pendingData = false; dataVersion.value++ }
                    if (pendingEpg) { pendingEpg = false; epgVersion.value++ }
                }
            }
        }
    }
    /**
     * Supervisor scope on the IO dispatcher that runs the autosave collector; a failing child does
     * not cancel the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Re-runs on every data change, computed on the Default
     *  dispatcher (recomputation never lands on Main). */
    internal fun <T> watch(compute: () -> T): Flow<T> =
        dataVersion.map { compute() }.distinctUntilChanged().flowOn(Dispatchers.Default)

    /** Same contract for EPG-only versions — receives a snapshot of
     *  the current EPG list as argument. */
    private fun <T> watchEpg(compute: (List<EpgProgram>) -> T): Flow<T> =
        epgVersion.map { compute(epg) }.distinctUntilChanged().flowOn(Dispatchers.Default)

    /** Visibility rule shared by the channels hub and the category
     *  DAO: the exact (playlistId, type, categoryId) is hidden.
     *  Pure membership check — no normalization in the hot path. */
    internal fun isHidden(playlistId: Long, type: ContentType, categoryId: String) =
        HiddenCategory(playlistId, type, categoryId) in hidden

    /** Per-channel visibility predicate. */
    internal fun visible(c: Channel) = !isHidden(c.playlistId, c.contentType, c.categoryId)

    // ── Dao implementations ──────────────────────────────────────────
    /** The ChannelDao over the in-memory channels, categories and hidden categories. */
    inner class ChannelDaoImpl : ChannelDao {
        // Bumps channelsVersion because categories are stored in the channels blob.
        override suspend fun clearCategoriesForPlaylist(playlistId: Long) {
            synchronized(lock) { categories.removeAll { it.playlistId == playlistId } }
            channelsVersion.incrementAndGet()
            change()
        }

        override suspend fun insertCategories(items: List<Category>) {
            synchronized(lock) {
                // (playlistId, type, categoryId) is the natural key:
                // a duplicate across two streamed groups is ignored.
                val seen = HashSet<Triple<Long, ContentType, String>>()
                // Seeds the set with the existing keys, so items already stored are skipped too.
                // Example: stored (1, LIVE, "5") plus items (1, LIVE, "5"), (1, LIVE, "6"), (1,
                // LIVE, "6") adds only one category "6".
                categories.forEach { seen.add(Triple(it.playlistId, it.contentType, it.categoryId)) }
                for (c in items) {
                    if (seen.add(Triple(c.playlistId, c.contentType, c.categoryId))) categories.add(c)
                }
            }
            channelsVersion.incrementAndGet()
            change()
        }

        // Hidden ones included, ordered by sortOrder and then name.
        override fun observeAllCategories(playlistId: Long, type: ContentType): Flow<List<Category>> =
            watch { synchronized(lock) { AllCategoriesSupplier(this@AppDatabase, playlistId, type)() } }

        override fun observeCategories(playlistId: Long, type: ContentType): Flow<List<Category>> =
            watch { synchronized(lock) { CategoriesSupplier(this@AppDatabase, playlistId, type)() } }

        override fun observeAllCategoryCounts(playlistId: Long, type: ContentType): Flow<List<CategoryCount>> =
            watch { synchronized(lock) { AllCategoryCountsSupplier(this@AppDatabase, playlistId, type)() } }

        override fun observeHidden(playlistId: Long, type: ContentType): Flow<List<HiddenCategory>> =
            watch { synchronized(lock) { hidden.filter { it.playlistId == playlistId && it.contentType == type } } }

        // Hidden categories live in the user blob, so channelsVersion stays as it is.
        override suspend fun hide(items: List<HiddenCategory>) {
            synchronized(lock) { hidden.addAll(items) }
            change()
        }

        override suspend fun unhide(items: List<HiddenCategory>) {
            synchronized(lock) { hidden.removeAll(items.toSet()) }
            change()
        }

        override suspend fun clearHiddenForPlaylist(playlistId: Long) {
            synchronized(lock) { hidden.removeAll(HiddenCategoryPlaylistFilter(playlistId)) }
            change()
        }

        // Counts channels per categoryId first and then drops hidden keys. A category with no
        // channels is absent from the result rather than reported as zero.
        override fun observeCategoryCounts(playlistId: Long, type: ContentType): Flow<List<CategoryCount>> =
            watch {
                synchronized(lock) {
                    channels
                        .filter { it.playlistId == playlistId && it.contentType == type }
                        .groupingBy { it.categoryId }
                        .eachCount()
                        .filterKeys { !isHidden(playlistId, type, it) }
                        .map { (cat, c) -> CategoryCount(cat, c) }
                }
            }

        // Orders by name and places channels whose name is null after all named ones.
        private val byName: Comparator<Channel> = compareBy(nullsLast(naturalOrder())) { it.name }

        // The active playlist's channels first, then all others together by number and name.
        private fun activeFirst(activeId: Long): Comparator<Channel> =
            compareBy<Channel> { it.playlistId != activeId }.then(byNumberThenName)

        // Case-insensitive substring match, as SQLite's LIKE; an empty query matches every name.
        override fun search(playlistId: Long, query: String, type: ContentType): Flow<List<Channel>> =
            watch { synchronized(lock) { ChannelSearch(this@AppDatabase, playlistId, type, query)() } }

        override fun searchAll(playlistId: Long, query: String): Flow<List<Channel>> =
            watch { synchronized(lock) { SearchAllPlaylist(this@AppDatabase, playlistId, query)() } }

        override fun searchAcross(playlistIds: List<Long>, query: String): Flow<List<Channel>> =
            watch { synchronized(lock) { SearchAcrossPlaylists(this@AppDatabase, playlistIds, query)() } }

        override fun observeChannels(playlistId: Long, type: ContentType): Flow<List<Channel>> =
            observeChannelsInCategory(playlistId, ALL_CATEGORY_ID, type)

        override fun observeChannelsInCategory(
            playlistId: Long,
            categoryId: String,
            type: ContentType
        ): Flow<List<Channel>> = watch {
                synchronized(lock) {
                    // The all-categories id applies the visibility filter. A specific categoryId
                    // returns its channels even when that category is hidden.
                    val filtered = if (categoryId == ALL_CATEGORY_ID) {
                        channels.asSequence().filter {
                            it.playlistId == playlistId && it.contentType == type
                        }.filter { visible(it) }
                    } else {
                        channels.asSequence().filter {
                            it.playlistId == playlistId &&
                                it.contentType == type &&
                                it.categoryId == categoryId
                        }
                    }
                    // VOD/Series sort by name; Live sorts by number,
                    // then name.
                    if (type == ContentType.LIVE) filtered.sortedWith(byNumberThenName).toList()
                    else filtered.sortedWith(byName).toList()
                }
            }

        // Removes channels only; the playlist's categories stay until clearCategoriesForPlaylist
        // is called.
        override suspend fun clearForPlaylist(playlistId: Long) {
            synchronized(lock) { channels.removeAll { it.playlistId == playlistId } }
            channelsVersion.incrementAndGet()
            change()
        }

        // A nonzero id is stored as given. Items are appended even when a channel with the same id
        // or source already exists.
        override suspend fun insertChannels(channels: List<Channel>) {
            synchronized(lock) {
                for (it in channels) this@AppDatabase.channels.add(
                    // Ids assigned at insert time, in call order: the
                    // parser's emit order is preserved exactly.
                    if (it.id != 0L) it else it.copy(id = nextChannelId++)
                )
            }
            channelsVersion.incrementAndGet()
            change()
        }

        // Visible favourites of one type, sorted by name.
        override fun observeFavorites(playlistId: Long, type: ContentType): Flow<List<Channel>> =
            observeFavoritesAcross(listOf(playlistId), type)

        override fun observeFavoriteCount(playlistId: Long, type: ContentType): Flow<Int> =
            observeFavoriteCountAcross(listOf(playlistId), type)

        override fun observeFavoritesAcross(ids: List<Long>, type: ContentType): Flow<List<Channel>> =
            watch {
                synchronized(lock) {
                    channels.asSequence().filter {
                        it.isFavorite && it.playlistId in ids && it.contentType == type && visible(it)
                    }.sortedWith(byName).toList()
                }
            }

        override fun observeFavoriteCountAcross(ids: List<Long>, type: ContentType): Flow<Int> =
            observeFavoritesAcross(ids, type).map { it.size }

        // Every type, hidden categories included.
        override suspend fun getFavorites(playlistId: Long): List<Channel> =
            synchronized(lock) { channels.filter(ChannelPlaylistFilter(playlistId)).filter(FavoriteChannelPredicate) }

        // Bumps channelsVersion, so toggling a favorite rewrites the channels blob as well as the
        // user blob that owns the favorites list.
        override suspend fun setFavorite(id: Long, isFavorite: Boolean) {
            synchronized(lock) {
                channels.replaceAll { if (it.id == id) it.copy(isFavorite = isFavorite) else it }
            }
            channelsVersion.incrementAndGet()
            change()
        }

        override suspend fun getById(id: Long): Channel? =
            synchronized(lock) { channels.firstOrNull { it.id == id } }

        /** (playlistId, categoryId) to category name, for the given playlists and type. */
        fun categoryNameIndex(ids: Set<Long>, type: ContentType): Map<Pair<Long, String>, String> =
            categories.filter { it.playlistId in ids && it.contentType == type }
                .associate { (it.playlistId to it.categoryId) to it.name }

        // Categories sharing a name collapse into one row; names of the active playlist come first.
        override fun observeMergedCategories(ids: List<Long>, activeId: Long, type: ContentType): Flow<List<MergedCategoryRow>> =
            watch {
                synchronized(lock) {
                    categories.filter { it.playlistId in ids && it.contentType == type && !isHidden(it.playlistId, type, it.categoryId) }
                        .groupBy { it.name }
                        .map { (name, cs) -> Triple(cs.any { it.playlistId == activeId }, name, cs) }
                        .sortedWith(compareBy({ !it.first }, { it.third.minOf { c -> c.sortOrder } }, { it.second }))
                        .map { (_, name, cs) ->
                            MergedCategoryRow(name, cs.minOf { it.sortOrder },
                                cs.joinToString("\u001E") { "${it.playlistId}\u001F${it.categoryId}" })
                        }
                }
            }

        override fun observeMergedCategoryCounts(ids: List<Long>, type: ContentType): Flow<List<CategoryCount>> =
            watch { synchronized(lock) { MergedCategoryCounts(this, ids, type, this@AppDatabase)() } }

        override fun observeChannelsInMergedCategory(
            ids: List<Long>, activeId: Long, name: String, type: ContentType
        ): Flow<List<Channel>> = watch {
            synchronized(lock) {
                val index = categoryNameIndex(ids.toSet(), type)
                channels.filter { it.playlistId in ids && it.contentType == type && visible(it) &&
                    index[it.playlistId to it.categoryId] == name }
                    .sortedWith(activeFirst(activeId))
            }
        }

        override fun observeChannelsAcross(ids: List<Long>, activeId: Long, type: ContentType): Flow<List<Channel>> =
            watch {
                synchronized(lock) {
                    channels.filter { it.playlistId in ids && it.contentType == type && visible(it) }
                        .sortedWith(activeFirst(activeId))
                }
            }

        override fun observeCategoryNames(ids: List<Long>): Flow<List<CategoryNameRow>> =
            watch {
                synchronized(lock) {
                    categories.filter { it.playlistId in ids }
                        .map { CategoryNameRow(it.playlistId, it.contentType, it.categoryId, it.name) }
                }
            }
    }

    private val epgDaoImpl = object : EpgDao {
        // Keeps programs not yet finished at fromMillis, then takes the earliest limit of them by
        // start time.
        override fun observeUpcoming(channelId: String, fromMillis: Long, limit: Int): Flow<List<EpgProgram>> =
            watchEpg { list ->
                UpcomingPrograms(limit, channelId, fromMillis)(list)
            }

        // Start is inclusive and end exclusive, so a 10:00–11:00 program is current at 10:00 but
        // not at 11:00.
        override fun observeCurrent(nowMillis: Long): Flow<List<EpgProgram>> =
            watchEpg { list -> list.filter { it.startTimeMillis <= nowMillis && it.endTimeMillis > nowMillis } }

        // For each EPG channel, picks the future program with the smallest start time. Example:
        // with now at 11:50, programs starting at 12:00 and 12:30 on one channel yield only the
        // 12:00 one. Channels without a future program are absent.
        override fun observeNext(nowMillis: Long): Flow<List<EpgProgram>> =
            watchEpg { list ->
                NextProgramsPerChannel(nowMillis)(list)
            }

        // Only the list reference is read under the lock; the scan runs on that snapshot. The end
        // bound is exclusive, as in observeCurrent, so at exactly 11:00 the 11:00 program matches
        // and a 10:00–11:00 one does not. The first match in list order wins.
        override suspend fun getCurrentProgram(channelId: String, nowMillis: Long): EpgProgram? =
            synchronized(lock) { epg }.firstOrNull {
                it.epgChannelId == channelId && it.startTimeMillis <= nowMillis && it.endTimeMillis > nowMillis
            }

        // Any overlap with the window counts, and both bounds are inclusive, so a program that
        // ends exactly at fromMillis is included.
        override fun observeWindow(fromMillis: Long, toMillis: Long): Flow<List<EpgProgram>> =
            watchEpg { list ->
                ProgramsInWindow(fromMillis, toMillis)(list)
            }

        // Grid query order: startTime ASC, THEN epgChannelId ASC.
        override fun observeForChannelsInWindow(
            channelIds: List<String>, fromMillis: Long, toMillis: Long
        ): Flow<List<EpgProgram>> = watchEpg { list ->
            if (channelIds.isEmpty()) emptyList() else {
                // A hash set keeps the membership test for each program constant-time, even for
                // long channel lists.
                val ids = channelIds.toHashSet()
                list.filter {
                    it.endTimeMillis >= fromMillis && it.startTimeMillis <= toMillis && it.epgChannelId in ids
                }
                    .sortedWith(compareBy({ it.startTimeMillis }, { it.epgChannelId }))
            }
        }

        // Copies the whole list on each call, so inserting in many small batches costs a full copy
        // every time. Programs with a positive id keep it; the others take nextEpgId.
        override suspend fun insertAll(programs: List<EpgProgram>) {
            synchronized(lock) {
                epg = epg + programs.map {
                    if (it.id > 0L) it else it.copy(id = nextEpgId++)
                }
            }
            change(epgOnly = true)
        }

        // Keeps programs ending at or after the cutoff, so a program ending exactly at
        // beforeMillis survives.
        override suspend fun purgeOld(beforeMillis: Long) {
            synchronized(lock) { epg = epg.filter { it.endTimeMillis >= beforeMillis } }
            change(epgOnly = true)
        }

        // Counts programs still running or upcoming, across all channels.
        override suspend fun countFuture(nowMillis: Long): Int =
            synchronized(lock) { epg }.count { it.endTimeMillis > nowMillis }

        // EPG changes bump only epgVersion, which autosave does not watch, so clearing or
        // inserting EPG never triggers a disk write.
        override suspend fun clearAll() {
            synchronized(lock) { epg = emptyList() }
            change(epgOnly = true)
        }
    }

    private val historyDaoImpl = object : HistoryDao {
        // Returns the 100 most recently watched entries of one playlist, newest first.
        override fun observe(playlistId: Long): Flow<List<WatchHistory>> = watch {
            synchronized(lock) { PlaylistHistoryProvider(this@AppDatabase, playlistId)() }
        }

        // Unlike observe, no limit is applied; an empty id list yields an empty list.
        override fun observeFor(playlistIds: List<Long>): Flow<List<WatchHistory>> = watch {
            synchronized(lock) { PlaylistsHistoryProvider(this@AppDatabase, playlistIds)() }
        }

        override suspend fun get(url: String): WatchHistory? =
            synchronized(lock) { history[url] }

        // History lives only in the user blob. The resulting save rewrites user.json.gz and skips
        // the channels blob, because channelsVersion is unchanged.
        override suspend fun upsert(item: WatchHistory) {
            synchronized(lock) { history[item.streamUrl] = item }
            change()
        }

        override suspend fun delete(url: String) {
            synchronized(lock) { history.remove(url) }
            change()
        }

        override suspend fun clear(playlistId: Long) {
            synchronized(lock) { history.values.removeAll { it.playlistId == playlistId } }
            change()
        }

        // Removes entries for any of the given playlists in one locked pass, followed by a single
        // change().
        override suspend fun clearFor(playlistIds: List<Long>) {
            synchronized(lock) { history.values.removeAll { it.playlistId in playlistIds } }
            change()
        }
    }

    /**
     * Every call returns the same DAO objects, which share this instance's lock and version flows.
     */
    private val playlistDaoImpl = PlaylistDaoImpl(this)
    private val channelDaoImpl = ChannelDaoImpl()
    fun playlistDao(): PlaylistDao = playlistDaoImpl
    fun channelDao(): ChannelDao = channelDaoImpl
    fun epgDao(): EpgDao = epgDaoImpl
    fun historyDao(): HistoryDao = historyDaoImpl

    // ── Persistence (one .json.gz per section) ───────────────────────
    private val gson = GsonBuilder().create() // no pretty-print: smaller files

    /**
     * load() reads this only when neither new blob exists, and saveNow() deletes it after the
     * channels blob has been written.
     */
    private val oldFile get() = File(dir, "library.json.gz") // old single-file library
    private val channelsFile get() = File(dir, "channels.json.gz")
    private val userFile get() = File(dir, "user.json.gz")

    // `ORDER BY number ASC, name ASC`; nulls sort first, as in SQLite.
    private val byNumberThenName: Comparator<Channel> =
        compareBy<Channel>({ it.channelNumber }, { it.name })

    /** Channels-data version: EPG/user-only changes don't bump it, so
     *  the channels blob is re-written only when channel data changed. */
    private val channelsVersion = AtomicLong(0L)

    /** [channelsVersion] value the channels blob was last persisted at
     *  — saves skip re-serializing the channels when the channel data
     *  hasn't changed since load. */
    @Volatile private var savedChannelsVersion = -1L
    /**
     * The reified type is captured in an anonymous TypeToken, so Gson gets the full generic type
     * instead of an erased one. use closes the reader even when parsing throws.
     */
    private inline fun <reified T> readGz(f: File): T = BufferedReader(
        InputStreamReader(GZIPInputStream(BufferedInputStream(FileInputStream(f), 64 * 1024)), Charsets.UTF_8),
        64 * 1024
    ).use { gson.fromJson(it, object : TypeToken<T>() {}.type) }

    /**
     * Volatile because it is written on the thread that ran getInstance() and read by saveNow() on
     * the IO dispatcher or the shutdown hook thread.
     */
    @Volatile private var loaded = false
    /** One-line diagnostics next to the data (load/save timings,
     *  errors). */
    private fun log(msg: String) = Diag.log(dir, msg)


    /** Loads the two blobs; if neither exists but the old single-file
     *  library does, splits it into the new format once. */
    private fun load() {
        val t0 = System.currentTimeMillis()
        try {
            // Either new-format blob takes precedence; the legacy file is considered only when
            // both are missing.
            if (userFile.exists() || channelsFile.exists()) {
                // Independent reads: a corrupt/partial channels blob
                // must not block playlists/history load (and vice versa).
                val user = runCatching { readGz<UserFile>(userFile) }
                    .onFailure { log("load user FAILED: $it") }.getOrNull()
                val ch = runCatching { readGz<ChannelsFile>(channelsFile) }
                    .onFailure { log("load channels FAILED: $it") }.getOrNull()
                // Favorites live in user.json (they survive a
                // channels.json regen); channels inherit the flag by id.
                val favs = user?.favorites?.toHashSet()
                synchronized(lock) {
                    user?.playlists?.let { playlists.addAll(it) }
                    user?.hidden?.let { hidden.addAll(it) }
                    user?.history?.forEach { history[it.streamUrl] = it }
                    // When favorites were read, each channel's flag is forced to match whether its
                    // id is in the list. Example: with favorites [7], stored channel 7 with false
                    // becomes true and channel 8 with true becomes false. If the user blob failed
                    // to read, channels keep the flags stored in their own blob.
                    ch?.channels?.let { list ->
                        if (favs == null) channels.addAll(list) else list.forEach { c ->
                            channels.add(
                                if (c.isFavorite == favs.contains(c.id))
                                    c else c.copy(isFavorite = favs.contains(c.id))
                            )
                        }
                    }
                    ch?.categories?.let { categories.addAll(it) }
                }
                // Marks the freshly loaded channels as already persisted, so the first save writes
                // only the user blob. If the channels blob was missing or unreadable, the value
                // stays -1 and the next save writes the channels blob from memory.
                if (ch != null) savedChannelsVersion = channelsVersion.get()
            } else if (oldFile.exists()) {
                // One-time migration of the old single-file library.
                val snap = readGz<OldSnapshot>(oldFile)
                synchronized(lock) {
                    snap.playlists?.let { playlists.addAll(it) }
                    snap.channels?.let { channels.addAll(it) }
                    snap.categories?.let { categories.addAll(it) }
                    snap.hidden?.let { hidden.addAll(it) }
                    snap.history?.forEach { history[it.streamUrl] = it }
                }
                // The freshly parsed channels aren't on disk yet — the
                // first save must write the channels blob.
                channelsVersion.incrementAndGet()
            }
            // Counters restart above the highest loaded id. EPG ids are not restored, because the
            // EPG is never persisted.
            synchronized(lock) {
                nextPlaylistId = (playlists.maxOfOrNull { it.id } ?: 0L) + 1
                nextChannelId = (channels.maxOfOrNull { it.id } ?: 0L) + 1
            }
            log("load: ${playlists.size} playlists, ${channels.size} channels, " +
                "${history.size} history in ${System.currentTimeMillis() - t0} ms")
        } catch (t: Throwable) {
            // Whatever was added before the failure stays in memory, and the library is still
            // marked loaded below.
            log("load FAILED: $t")
        } finally {
            loaded = true // saving is allowed even after a failed load
        }
    }

    /**
     * Serializes to a sibling .tmp file first and then moves it over the target, so a crash
     * mid-write leaves the previous blob intact. If the atomic move throws, a plain replacing move
     * is tried, and an exception from that one reaches the caller.
     */
    private fun writeGz(f: File, data: Any) {
        val tmp = File(dir, "${f.name}.tmp")
        OutputStreamWriter(
            GZIPOutputStream(BufferedOutputStream(FileOutputStream(tmp), 64 * 1024)),
            Charsets.UTF_8
        ).use { gson.toJson(data, it) }
        try {
            Files.move(tmp.toPath(), f.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (e: Exception) {
            // ATOMIC_MOVE not supported → plain replace
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /** Writes the user blob, and the channels blob only when the
     *  channel data changed since it was last saved. */
    @Synchronized
    fun saveNow() {
        // @Synchronized serializes this method on the instance, so the autosave coroutine and the
        // shutdown hook never run two saves at once. The loaded check keeps a save that runs
        // before load() from writing empty data over the files.
        if (!loaded) return
        try {
            dir.mkdirs()
            // Snapshot copies are taken under the data lock. The slow gzip and file work happens
            // after the lock is released, so DAO calls are not blocked during serialization.
            val user = synchronized(lock) {
                UserFile(
                    playlists = playlists.toList(),
                    hidden = hidden.toList(),
                    history = history.values.toList(),
                    // Favorites outlive channels.json.gz regenerations:
                    // the user file is the sole owner of the favorite
                    // flag — it is restored over (re)built channels.
                    favorites = channels.asSequence().filter { it.isFavorite }.map { it.id }.toList()
                )
            }
            writeGz(userFile, user) // tiny — fine to rewrite on every change
            // Skip re-serializing when the channel data hasn't changed
            // since it was last saved.
            val v = channelsVersion.get()
            // v is read before the snapshot. A channel change that lands between the two is
            // included in this write but leaves channelsVersion above v, so the next save writes
            // the channels blob again instead of missing it.
            if (v != savedChannelsVersion) {
                val ch = synchronized(lock) {
                    ChannelsFile(channels = channels.toList(), categories = categories.toList())
                }
                writeGz(channelsFile, ch)
                savedChannelsVersion = v
                log("save: ${user.playlists?.size} playlists, ${ch.channels?.size} channels " +
                    "(${channelsFile.length() / 1024} KB)")
                // The legacy file is removed only after a channels blob was written successfully,
                // so a failed migration save keeps it for the next start.
                if (oldFile.exists()) {
                    oldFile.delete() // migrated; remove the old single-file library
                }
            }
        } catch (t: Throwable) {
            // Errors are logged and swallowed; the next dataVersion change triggers another save
            // attempt.
            log("save FAILED: $t")
        }
    }

    /**
     * debounce(2000) waits until dataVersion has been quiet for two seconds, so a burst of inserts
     * produces one save. Only dataVersion feeds this collector, so EPG changes are never saved.
     */
    private fun startAutoSave() {
        dataVersion
            .drop(1) // initial 0 isn't a change
            .debounce(2000)
            .onEach { saveNow() }
            .launchIn(scope)
        // The shutdown hook saves once more on normal JVM exit, catching changes still waiting in
        // the debounce window.
        Runtime.getRuntime().addShutdownHook(Thread { saveNow() })
    }

    /**
     * Gson targets for the two blobs and the legacy file. The fields are nullable because a key
     * missing from the JSON leaves its field null, which load() handles with ?.let.
     */
    internal class ChannelsFile(val channels: List<Channel>?, val categories: List<Category>?)
    internal class UserFile(
        val playlists: List<Playlist>?,
        val hidden: List<HiddenCategory>?,
        val history: List<WatchHistory>?,
        val favorites: List<Long>?
    )
    internal class OldSnapshot(
        val playlists: List<Playlist>?,
        val channels: List<Channel>?,
        val categories: List<Category>?,
        val hidden: List<HiddenCategory>?,
        val history: List<WatchHistory>?
    )

    companion object {
        /** Category id that stands for every visible category. */
        private const val ALL_CATEGORY_ID = "\u0000all"
        /**
         * Volatile so the unsynchronized first check in getInstance() sees a fully published
         * instance.
         */
        @Volatile private var INSTANCE: AppDatabase? = null
        /** Held for the process lifetime; the OS drops the lock with
         *  the process — no stale lock file is possible. */
        private var lockChannel: FileChannel? = null

        /** Fixed per-user data directory: %APPDATA%\MiniTVPro, or
         *  ~/.minitvpro/MiniTVPro when APPDATA is not set. */
        fun dataDir(): File {
            val appData = System.getenv("APPDATA")
            val base = if (appData != null) File(appData)
                       else File(System.getProperty("user.home"), ".minitvpro")
            // mkdirs runs on every call and leaves an existing directory as it is.
            return File(base, "MiniTVPro").apply { mkdirs() }
        }

        /**
         * Double-checked creation: load() and startAutoSave() finish before INSTANCE is assigned,
         * so isReady() turns true only once the library has been read.
         */
        fun getInstance(): AppDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: AppDatabase(dataDir()).also {
                    it.load()
                    it.startAutoSave()
                    INSTANCE = it
                }
            }

        /** True once the instance has been created and its library
         *  loaded from disk. */
        fun isReady(): Boolean = INSTANCE != null

        /** Claims the per-directory single-instance lock
         *  (running.lock). Returns false when the directory is
         *  occupied; on I/O error it returns true (fail-open — the lock
         *  must never block startup). */
        fun claimSingleInstance(): Boolean = try {
            // Opened in read-write mode, which creates the lock file when it is absent.
            val ch = RandomAccessFile(File(dataDir(), "running.lock"), "rw").channel
            // tryLock returns null when another process holds the lock. The channel is stored so
            // it stays open and the lock lasts as long as the process. A second claim from the
            // same JVM throws OverlappingFileLockException, which the catch turns into true.
            if (ch.tryLock() == null) { ch.close(); false }
            else { lockChannel = ch; true }
        } catch (_: Exception) { true }
    }
}
