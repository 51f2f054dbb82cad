/*
 * Holds the desktop app's shared state: navigation, a corner preview player, browsing filters and
 * flows derived from the database repositories. The active playlist, tab, category and query are
 * combined and passed through flatMapLatest, so each change drops the old query and starts a new
 * one. The results are held as eagerly started StateFlows in the given scope. A one-minute clock
 * in init re-reads the programme guide flows. Actions launch repository writes in the same scope.
 * Navigation always goes through go/back, because checkPreview runs there and tears down the
 * corner preview on screens that do not keep it.
 */
package com.custom.iptvplayer.desktop

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.WindowState
import com.custom.iptvplayer.data.local.AppDatabase
import com.custom.iptvplayer.data.model.Category
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.ContentType
import com.custom.iptvplayer.data.model.EpgProgram
import com.custom.iptvplayer.data.model.Episode
import com.custom.iptvplayer.data.model.Playlist
import com.custom.iptvplayer.data.model.WatchHistory
import com.custom.iptvplayer.data.repository.ChannelRepository
import com.custom.iptvplayer.data.repository.EpgRepository
import com.custom.iptvplayer.data.repository.HistoryRepository
import com.custom.iptvplayer.data.repository.PlaylistRepository
import com.custom.iptvplayer.data.repository.deleteAndSwitch
import com.custom.iptvplayer.util.tr
import java.awt.Window
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Shared, app-wide state.
 */
class AppState(val scope: CoroutineScope) {

    // Database & repositories
    val db: AppDatabase = AppDatabase.getInstance()
    val playlists = PlaylistRepository(db)
    val channels = ChannelRepository(db)
    val epg = EpgRepository(db)
    val history = HistoryRepository(db)

    // Navigation
    var screen by mutableStateOf<Screen>(Screen.Home)

    // Window
    var window: Window? = null
    var windowState: WindowState? = null

    /**
     * Screens left by go(); back() pops them last-in-first-out, and switching playlists empties
     * the stack.
     */
    val backStack = mutableStateListOf<Screen>()

    /** Last action feedback. */
    var message by mutableStateOf<String?>(null)
    /**
     * Label of the running work() job, or null when idle.
     */
    var busy by mutableStateOf<String?>(null)

    /** The most recently watched channel. */
    var lastWatched by mutableStateOf<Channel?>(null)
    // Scroll positions, keyed by screen.
    private val listStates = HashMap<String, LazyListState>()
    private val gridStates = HashMap<String, LazyGridState>()
    // Cached series episodes per series.
    val episodeCache = HashMap<String, List<Episode>>()
    // Remembered season tab per series.
    val seasonChosen = HashMap<String, Int>()

    // A small preview player in a corner of the screen while browsing.
    var preview by mutableStateOf<Preview?>(null)

    /**
     * Creates a scroll state the first time a key is asked for and returns that same instance
     * afterwards. The map is cleared when the active playlist changes.
     */
    fun listState(key: String): LazyListState = listStates.getOrPut(key) { LazyListState() }
    fun gridState(key: String): LazyGridState = gridStates.getOrPut(key) { LazyGridState() }

    /**
     * Pushes the current screen before replacing it, so back() can return to it.
     */
    fun go(to: Screen) { backStack.add(screen); screen = to; checkPreview() }
    /**
     * An empty stack falls back to Home instead of failing.
     */
    fun back() { screen = backStack.removeLastOrNull() ?: Screen.Home; checkPreview() }

    /** Keep the corner preview alive only on the guide/preview fullscreen; destroy it elsewhere. */
    private fun checkPreview() {
        val s = screen
        // The preview survives only on the guide or on a Player screen opened from the preview;
        // every other screen stops it.
        val keep = s is Screen.Guide || (s is Screen.Player && s.fromPreview)
        if (!keep) stopPreview()
    }

    /** Tear down the corner preview (stop playback) and free its player. */
    fun stopPreview() {
        val p = preview ?: return
        // Cleared before teardown so the UI stops using the player while it is being released.
        preview = null
        // Each teardown step is wrapped on its own, so a failure in stop still lets release and
        // dispose run, in that order.
        runCatching { p.player.controls().stop() }
        runCatching { p.player.release() }
        runCatching { p.video.dispose() }
    }

    /** Switch the corner preview to a channel and remember it as "last watched". */
    fun previewChannel(c: Channel) {
        // Does nothing when no preview is open.
        val p = preview ?: return
        p.channel = c
        lastWatched = c
        runCatching {
            p.player.media().play(
                c.streamUrl,
                ":http-user-agent=VLC/3.0.20 LibVLC/3.0.20",
            )
        }
    }

    /** Promote the corner preview to fullscreen, keeping its playback. */
    fun watchPreviewFullscreen() {
        val p = preview ?: return
        // go() pushes the current screen, and checkPreview keeps the preview alive only if this
        // Player screen has fromPreview set.
        go(Screen.Player(p.channel, screen, 0, true))
    }

    // Active playlist
    val allPlaylists = playlists.playlists.stateIn(scope, SharingStarted.Eagerly, emptyList())
    val active = playlists.activePlaylist.stateIn(scope, SharingStarted.Eagerly, null)

    // Browsing state
    val tab = MutableStateFlow(ContentType.LIVE)
    /**
     * Sentinel category meaning no filter; items then lists every visible channel, and setTab and
     * hideCategory reset to it.
     */
    val category = MutableStateFlow(Cat.ALL)
    /**
     * An empty or blank query means browse by category; any other text switches items to search.
     */
    val query = MutableStateFlow("")

    @OptIn(ExperimentalCoroutinesApi::class)
    val categories: StateFlow<List<Category>> =
        combine(active, tab) { p, t -> p to t }
            .flatMapLatest { (p, t) ->
                if (p == null) flowOf(emptyList())
                else channels.observeCategories(p.id, t)
            }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    /** Per-category counts for the sidebar, keyed by categoryId. */
    val counts: StateFlow<Map<String, Int>> = categoryCounts().stateIn(scope, SharingStarted.Eagerly, emptyMap())

    /** Recently watched items of the active playlist. */
    @OptIn(ExperimentalCoroutinesApi::class)
    val recent: StateFlow<List<WatchHistory>> =
        active.flatMapLatest { p ->
            if (p == null) flowOf(emptyList()) else history.observe(p.id)
        }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    /** Channels of the active playlist and tab for the selected sidebar row. */
    val items: StateFlow<List<Channel>> =
        channelItems(combine(active, tab, category, query, ::itemsKey)).stateIn(scope, SharingStarted.Eagerly, emptyList())

    /** Search across all playlists. */
    val searchResults: StateFlow<List<Channel>> = searchResults().stateIn(scope, SharingStarted.Eagerly, emptyList())

    // Current EPG programme per channel, re-read on every clock tick.
    val nowMillis = MutableStateFlow(System.currentTimeMillis())

    /**
     * Each new nowMillis value restarts the query at that time. Results are keyed by epgChannelId,
     * and a later programme for the same channel replaces an earlier one.
     */
    val nowPlaying: StateFlow<Map<String, EpgProgram>> =
        EpgPassthroughFlow(nowByChannel()).stateIn(scope, SharingStarted.Eagerly, emptyMap())

    /** Next programme per channel. */
    val upNext: StateFlow<Map<String, EpgProgram>> =
        EpgPassthroughFlow(nextByChannel()).stateIn(scope, SharingStarted.Eagerly, emptyMap())

    init {
        // Tick the clock every minute so nowPlaying stays current.
        scope.launch { while (true) { delay(60_000); nowMillis.value = System.currentTimeMillis() } }
        // Switching/activating a playlist returns to Home.
        scope.launch {
            // A StateFlow delivers its current value on collection, so this also runs once for the
            // initial value.
            active.collect {
                // Resets navigation for any new active playlist, so screens tied to the old
                // playlist are not returned to.
                backStack.clear(); screen = Screen.Home; checkPreview()
                // Drop scroll positions so the new playlist's lists start at the top.
                listStates.clear(); gridStates.clear()
            }
        }
        // The guide of each newly active playlist.
        scope.launch { active.collect(PlaylistCollector(this@AppState, scope)) }
        // Refresh the playlists' account info.
        scope.launch { runCatching { playlists.refreshAccountInfo() } }

        // First run: nothing to show, so go straight to adding a playlist. Waits briefly for the
        // playlist flow to load first.
        scope.launch {
            // Gives the eagerly started playlist flow time to emit before the emptiness check.
            delay(500)
            // Also asks the DAO directly, so a flow that has not loaded yet cannot on its own send
            // the user to AddPlaylist.
            if (allPlaylists.value.isEmpty() && db.playlistDao().getAll().isEmpty()) {
                screen = Screen.AddPlaylist()
            }
        }
    }

    // Actions

    /** Shows one sidebar row; null is All. */
    fun selectCategory(id: String?) { category.value = id ?: Cat.ALL }

    fun setTab(t: ContentType) { tab.value = t; category.value = Cat.ALL; query.value = "" }

    /**
     * Volatile makes writes from one thread visible to reads from other threads.
     */
    @Volatile
    var preparedPlayer: uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer? = null

    /** True while the window covers the whole monitor. */
    val fullscreen: Boolean get() = Win.fullscreen

    /** The link VLC plays for a channel. */
    fun streamUrl(c: Channel): String = c.streamUrl

    /** Name of the channel currently being opened. */
    var opening by mutableStateOf<String?>(null)

    /**
     * Start playback of a channel.
     * Series with no stream go to the season/episode picker instead.
     */
    fun open(c: Channel) {
        // A series row with a blank stream cannot be played directly, so it opens the episode
        // picker.
        if (c.contentType == ContentType.SERIES && c.streamUrl.isBlank()) {
            go(Screen.Series(c)); return
        }
        // A second open is ignored while a channel is still opening.
        if (opening != null) return
        opening = c.name
        lastWatched = c
        scope.launch { openChannel(c, this@AppState) }
    }

    /**
     * History entries are keyed by stream URL, so this removes the entry in every playlist that
     * has the same URL.
     */
    fun removeFromHistory(c: Channel) { scope.launch { history.delete(c.streamUrl) } }

    /** Hides [categoryId] in the current playlist and tab. Resets the category selection to All
     *  if it was showing the hidden one. */
    fun hideCategory(categoryId: String) {
        // Playlist and tab are read now, so a tab change before the coroutine runs does not hide
        // the category in the wrong tab.
        val p = active.value ?: return
        val t = tab.value
        if (category.value == categoryId) category.value = Cat.ALL
        scope.launch { channels.setHidden(p.id, t, listOf(categoryId), true) }
    }
    fun clearHistory() { active.value?.id?.let { pid -> scope.launch { history.clear(pid) } } }

    /**
     * The new flag is the opposite of the caller's copy of the channel, so a stale copy toggles to
     * the value it last saw.
     */
    fun toggleFavorite(c: Channel) { scope.launch { channels.toggleFavorite(c.id, !c.isFavorite) } }

    /** True when [positionMs] is near the end of an item known to be [durationMs] long. */
    internal fun isFinished(positionMs: Long, durationMs: Long): Boolean {
        // Watched >= 95% of the runtime.
        if (durationMs > 0 && positionMs >= durationMs * 95 / 100) return true
        // Or within a small tail of the end: 7% of the runtime, kept between 1 and 5 minutes.
        if (durationMs > 0 && durationMs - positionMs < (durationMs * 7 / 100).coerceIn(60_000, 300_000)) return true
        // With no known duration both tests are skipped. For a 10-minute item the tail is 42 s,
        // raised to 60 s, so it counts as finished after 9:00. For a 1-hour item the tail is 252
        // s, so it counts as finished after 55:48, before the 95% mark at 57:00.
        return false
    }

    /** Persists playback position for resume. */
    fun saveProgress(c: Channel, positionMs: Long, durationMs: Long) {
        // Live streams have no resume point. Positions under 5 s are not worth saving and leave
        // any existing entry alone.
        if (c.contentType == ContentType.LIVE || positionMs < 5_000) return
        scope.launch {
            // Finished: drop the entry so it isn't offered for resume.
            if (isFinished(positionMs, durationMs)) { history.delete(c.streamUrl); return@launch }
            // Upsert replaces the saved position and stamps updatedAt, which the recent list
            // orders by.
            history.upsert(
                WatchHistory(
                    streamUrl = c.streamUrl, playlistId = c.playlistId, channelId = c.id,
                    streamId = c.streamId, name = c.name, posterUrl = c.logoUrl,
                    categoryId = c.categoryId, type = c.contentType.name,
                    positionMs = positionMs, durationMs = durationMs,
                    updatedAt = System.currentTimeMillis(),
                )
            )
        }
    }

    /** Runs [job], showing [label] in [busy] while it runs and any error in [message]. */
    fun work(label: String, onDone: () -> Unit = {}, job: suspend () -> Result<*>) {
        scope.launch {
            busy = label
            // getOrThrow turns a failed Result into an exception, so failures that are returned
            // and failures that are thrown both end up in r.
            val r = runCatching { job().getOrThrow() }
            busy = null
            // onDone runs only on success, after busy is cleared.
            if (r.isSuccess) onDone()
            // Falls back to the exception's class name when it has no message.
            r.exceptionOrNull()?.let { message = it.message ?: it.javaClass.simpleName }
        }
    }

    fun switchPlaylist(p: Playlist) = scope.launch { playlists.switchActive(p.id) }

    /** Switches a playlist on or off; a refusal (the last one stays on) is shown as the message. */
    fun setEnabled(p: Playlist, on: Boolean) { scope.launch { playlists.setEnabled(p.id, on)?.let { message = it } } }

    /** Deletes a playlist with its channels and history; the active flag moves on. */
    fun deletePlaylist(id: Long) {
        val p = allPlaylists.value.firstOrNull { it.id == id } ?: return
        scope.launch { playlists.deleteAndSwitch(p) }
    }

    fun refreshGuide() {
        val url = active.value?.epgUrl
        // Reports the missing address through message instead of starting a job.
        if (url.isNullOrBlank()) { message = tr("This playlist has no TV guide address."); return }
        // On success, bumping nowMillis re-runs nowPlaying and upNext at once instead of waiting
        // up to a minute for the clock tick.
        work(tr("Loading the TV guide…"), onDone = { nowMillis.value = System.currentTimeMillis() }) { epg.refreshEpg(url) }
    }

    /** Corner preview player and the channel it shows. */
    class Preview(val player: uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer, val video: NativeVideo, channel: Channel) {
        /**
         * Held in Compose state so views showing the preview update when previewChannel switches
         * the channel.
         */
        var channel by mutableStateOf(channel)
    }

}
