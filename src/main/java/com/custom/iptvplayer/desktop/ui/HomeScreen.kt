/*
 * Builds the main desktop browsing screen: a top bar with content-type tabs, a search field and
 * navigation buttons, then either a prompt to add a playlist or a category sidebar beside a
 * content pane. Every piece reads AppState flows through collectAsState, so a change to tab,
 * query, category or items recomposes the screen. Clicks write back through AppState methods, or
 * by assigning to query directly. The content pane picks cross-type search results, a live channel
 * list or a poster grid. Scroll states come from AppState under string keys built from tab and
 * category, so each view keeps its own scroll position.
 */
package com.custom.iptvplayer.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.ContentType
import com.custom.iptvplayer.desktop.AppState
import com.custom.iptvplayer.desktop.LanguageButton
import com.custom.iptvplayer.desktop.Screen
import com.custom.iptvplayer.desktop.accentBlue
import com.custom.iptvplayer.desktop.favoriteGold
import com.custom.iptvplayer.desktop.surfaceDark
import com.custom.iptvplayer.desktop.surfaceHighlight
import com.custom.iptvplayer.desktop.textSecondary
import com.custom.iptvplayer.util.tr
import com.custom.iptvplayer.util.trf
import java.text.SimpleDateFormat
import java.util.Date
import com.custom.iptvplayer.desktop.Cat

/**
 * Twelve-hour hour and minute with an AM/PM marker, formatted in the JVM's default locale and time
 * zone; one instance is shared by every call to clock.
 */
private val timeFmt = SimpleDateFormat("h:mm a")

/**
 * Wraps the epoch-millisecond value in a Date and formats it with the shared pattern above.
 */
fun clock(ms: Long): String = timeFmt.format(Date(ms))

@Composable
fun HomeScreen(state: AppState) {
    // A null active playlist drives both the empty-screen branch below and the fallback label on
    // the playlists button.
    val active by state.active.collectAsState()
    val tab by state.tab.collectAsState()
    val query by state.query.collectAsState()

    Column(Modifier.fillMaxSize()) {
        // Top bar: brand + tabs + search + playlist
        Row(
            Modifier
                .fillMaxWidth()
                .background(surfaceDark)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Mini TV Pro", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(8.dp))
            // Each pair links a ContentType to its translated label; a chip is highlighted when it
            // equals the collected tab, and clicking it goes through setTab.
            listOf(
                ContentType.LIVE to tr("Live TV"),
                ContentType.MOVIE to tr("Movies"),
                ContentType.SERIES to tr("Series"),
            ).forEach { (t, label) ->
                TabChip(label, tab == t) { state.setTab(t) }
            }
            // The weighted spacer takes all spare width, pushing the search field and buttons to
            // the right edge.
            Spacer(Modifier.weight(1f))
            // Typing is written straight into state.query rather than through an AppState method,
            // and the collected query value feeds back into the field.
            OutlinedTextField(
                value = query,
                onValueChange = { state.query.value = it },
                placeholder = { Text(tr("Search")) },
                leadingIcon = { Icon(Icons.Filled.Search, null) },
                singleLine = true,
                modifier = Modifier.width(300.dp),
                trailingIcon = {
                    if (query.isNotEmpty()) {
                        // Shown only for a non-empty query; clearing it drops below the search
                        // threshold, so the pane returns to the list or grid.
                        IconButton(onClick = { state.query.value = "" }) {
                            Icon(Icons.Filled.Close, tr("Clear"))
                        }
                    }
                },
            )
            // The programme guide button exists only on the live tab.
            if (tab == ContentType.LIVE) {
                TextButton(onClick = { state.go(Screen.Guide) }) {
                    Icon(Icons.Filled.CalendarMonth, null)
                    Spacer(Modifier.width(6.dp))
                    Text(tr("Guide"))
                }
            }
            LanguageButton()
            TextButton(onClick = { state.go(Screen.Playlists) }) {
                Icon(Icons.Filled.List, null)
                Spacer(Modifier.width(6.dp))
                // Shows the active playlist's name, falling back to the translated label when no
                // playlist is active; maxLines keeps a long name on one line.
                Text(active?.name ?: tr("Playlists"), maxLines = 1)
            }
        }

        if (active == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        tr("Add your playlist to get started"),
                        style = MaterialTheme.typography.headlineSmall,
                    )
                    Spacer(Modifier.height(16.dp))
                    // A new AddPlaylist screen value is built on each click and handed to go.
                    OutlinedButton(onClick = { state.go(Screen.AddPlaylist()) }) {
                        Text(tr("Add playlist"))
                    }
                }
            }
        } else {
            Row(Modifier.fillMaxSize()) {
                CategoryList(state, Modifier.width(260.dp).fillMaxHeight())
                Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
                    when {
                        // A query of two or more characters replaces the list with
                        // results grouped across all content types.
                        query.trim().length >= 2 -> SearchResults(state)
                        // For example, the query " a" trims to length 1 and keeps the normal view.
                        // The live tab gets row-style channels; movies and series both fall
                        // through to the poster grid.
                        tab == ContentType.LIVE -> ChannelList(state)
                        else -> PosterGrid(state)
                    }
                }
            }
        }
    }
}

/**
 * Maps each content type to a lowercase noun; the when is exhaustive over the three types, so
 * adding a ContentType forces a new branch here.
 */
fun tabName(t: ContentType) = when (t) {
    ContentType.LIVE -> "channels"; ContentType.MOVIE -> "movies"; ContentType.SERIES -> "series"
}

@Composable
fun TabChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // clip comes before background, so the highlight is rounded; clickable comes before padding,
    // so the whole padded chip is clickable.
    Text(
        label,
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(if (selected) accentBlue else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 7.dp),
        color = if (selected) Color.White else textSecondary,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
    )
}

// ── Categories sidebar ──────────────────────────────────────────────────────

@Composable
private fun CategoryList(state: AppState, modifier: Modifier) {
    // Builds the sidebar: fixed rows for All, Uncategorized and (off the live tab) Continue
    // watching, then the real categories, then a link to the playlists screen.
    val categories by state.categories.collectAsState()
    val counts by state.counts.collectAsState()
    val selected by state.category.collectAsState()
    val tab by state.tab.collectAsState()
    // Sums every per-category count, so counts {a=3, b=5} label All with 8, including counts for
    // ids not in categories.
    val total = counts.values.sum()

    // The scroll state is keyed by tab, so switching tabs does not carry the sidebar's scroll
    // position across.
    LazyColumn(modifier.background(surfaceDark).padding(vertical = 6.dp), state = state.listState("cats:$tab")) {
        item {
            // All is highlighted exactly when no category is selected, and clicking it clears the
            // selection with null.
            CategoryRow(
                tr("All"), total, selected == Cat.ALL
            ) { state.selectCategory(null) }
        }
        item {
            CategoryRow(
                tr("Uncategorized"), null, selected == "\u0000uncat"
            ) { state.selectCategory("\u0000uncat") }
        }
        if (tab != ContentType.LIVE) {
            // Movies and Series get a continue-watching category.
            item {
                CategoryRow(
                    tr("Continue watching"), null, selected == Cat.RECENT
                ) { state.selectCategory(Cat.RECENT) }
            }
        }
        // Rows are keyed by category id; a lazy list requires these keys to be unique.
        items(categories, key = { it.categoryId }) { cat ->
            val categoryId = cat.categoryId
            // An empty name is shown as Uncategorized but still selects the category's own id, and
            // a missing count shows as 0.
            CategoryRow(
                cat.name.ifEmpty { tr("Uncategorized") }, counts[categoryId] ?: 0, categoryId == selected,
                onHide = { state.hideCategory(categoryId) },
            ) { state.selectCategory(categoryId) }
        }
        item {
            Spacer(Modifier.height(6.dp))
            // This row navigates instead of selecting, so it is never highlighted.
            CategoryRow(tr("Playlists"), null, false) { state.go(Screen.Playlists) }
            CategoryRow(tr("Hide categories"), null, false) { state.go(Screen.HideCategories) }
        }
    }
}

/**
 * A sidebar row with a name, an optional count and an optional hide action; internal visibility
 * lets other screens in the module reuse it.
 */
@Composable
internal fun CategoryRow(
    name: String,
    count: Int?,
    selected: Boolean,
    onHide: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    // The outer padding spaces rows apart; the clipped background and click area sit inside it,
    // and the inner padding keeps the text off the rounded edges.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 1.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) surfaceHighlight else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The weighted name takes the remaining width and ellipsizes, keeping the count and hide
        // icon visible.
        Text(
            name,
            modifier = Modifier.weight(1f),
            color = if (selected) Color.White else MaterialTheme.colorScheme.onSurface,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // A null count hides the number entirely, while 0 is still printed.
        if (count != null) {
            Text(count.toString(), color = textSecondary, style = MaterialTheme.typography.labelMedium)
        }
        // The hide icon has its own clickable inside the row, so tapping it runs onHide rather
        // than the row's onClick.
        if (onHide != null) {
            Box(
                Modifier
                    .padding(start = 6.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .clickable(onClick = onHide)
                    .padding(4.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Icon(
                    Icons.Filled.VisibilityOff,
                    tr("Hide this category"),
                    Modifier.size(18.dp),
                    tint = textSecondary,
                )
            }
        }
    }
}

// ── Live channel list (with EPG) ────────────────────────────────────────────

@Composable
private fun ChannelList(state: AppState) {
    // Lists live channels for the selected category, passing now-playing and up-next data to each
    // row.
    val items by state.items.collectAsState()
    val now = state.nowPlaying.collectAsState()
    val next = state.upNext.collectAsState()
    val tab by state.tab.collectAsState()
    val cat by state.category.collectAsState()
    // Keyed by both tab and category, so each category's list keeps its own scroll position.
    val lazyState = state.listState("list:$tab:$cat")
    // Read as a plain property rather than collected as a flow.
    val watching = state.lastWatched

    // Scroll the last-watched channel into view, a few rows below the top.
    LaunchedEffect(watching?.id, items.size) {
        // Reruns whenever the watched id or the item count changes. A match at index 10 scrolls to
        // index 7; a match at index 1 clamps to 0; no match (-1) leaves the scroll alone.
        val idx = items.indexOfFirst { it.id == watching?.id }
        if (idx >= 0) lazyState.scrollToItem((idx - 3).coerceAtLeast(0))
    }

    if (items.isEmpty()) {
        // The scroll effect above is registered before this early return, so it is set up even
        // when the list is empty.
        Empty(tr("Nothing here")); return
    }
    LazyColumn(Modifier.fillMaxSize(), state = lazyState, contentPadding = PaddingValues(12.dp)) {
        items(items, key = { it.id }) { ch -> ChannelListItem(ch, watching, now, next, state) }
    }
}

@Composable
fun FavoriteButton(ch: Channel, state: AppState) {
    // The icon, its description and its tint all follow ch.isFavorite, and clicking toggles it
    // through AppState.
    IconButton(onClick = { state.toggleFavorite(ch) }) {
        Icon(
            if (ch.isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
            if (ch.isFavorite) tr("Remove from favourites") else tr("Add to favourites"),
            tint = if (ch.isFavorite) favoriteGold else textSecondary,
        )
    }
}

// ── VOD poster grid ─────────────────────────────────────────────────────────

@Composable
private fun PosterGrid(state: AppState) {
    // Shows movies or series as an adaptive poster grid and adds per-item watch progress from the
    // recent list.
    val items by state.items.collectAsState()
    val recentForProgress by state.recent.collectAsState()
    // Watch progress per stream URL, as a 0..1 fraction.
    val progressMap = recentForProgress.associate {
        // For example, position 30000 of 120000 ms gives 0.25; a zero duration gives 0 and avoids
        // dividing by zero. If a URL appears twice, associate keeps the last entry.
        it.streamUrl to (if (it.durationMs > 0L) it.positionMs.toFloat() / it.durationMs else 0f)
    }

    val tab by state.tab.collectAsState()
    val cat by state.category.collectAsState()
    if (items.isEmpty()) { Empty(tr("Nothing here")); return }
    // Keyed by tab and category like the channel list, so each grid view remembers its scroll.
    val ls = state.gridState("grid:$tab:$cat")
    LazyVerticalGrid(
        columns = GridCells.Adaptive(150.dp),
        modifier = Modifier.fillMaxSize(),
        state = ls,
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Passed to every poster, so items can render differently inside the recent category.
        val isRecents = cat == Cat.RECENT
        // The recent category gets a full-width continue-watching shelf on top.
        if (isRecents) item(span = { GridItemSpan(maxLineSpan) }) { ContinueWatchingRow(state) }
        // Posters are keyed by item id and receive the whole progress map, looked up by stream
        // URL.
        items(items, key = { it.id }) { ch -> PosterCard(ch, state, { state.open(ch) }, if (isRecents) ({ state.removeFromHistory(ch) }) else null, progressMap[ch.streamUrl]) }
    }
}

@Composable
private fun ContinueWatchingRow(state: AppState) {
    // Heads the Continue watching view; Clear empties the active playlist's watch history.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            tr("Continue watching"),
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
        TextButton(onClick = { state.clearHistory() }) { Text(tr("Clear")) }
    }
}

// ── Empty state ─────────────────────────────────────────────────────────────

@Composable fun Empty(text: String) {
    // Centres a history icon over the message; every caller returns right after showing it.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Filled.History, null, Modifier.size(40.dp), tint = textSecondary)
            Spacer(Modifier.height(8.dp)); Text(text, color = textSecondary)
        }
    }
}

/**
 * Cross-tab search results, shown when a query is active regardless of the
 * current tab/category. Matches are grouped Live / Movies / Series so a hit
 * appears no matter which tab is open.
 */
@Composable
private fun SearchResults(state: AppState) {
    val results by state.searchResults.collectAsState()
    // With more than one playlist, each result is labelled with its playlist's name.
    val playlists by state.allPlaylists.collectAsState()
    val query by state.query.collectAsState()
    // The id-to-name map and the multi flag are handed to each result so it can show its
    // playlist's name.
    val names = playlists.associate { it.id to it.name }
    val multi = playlists.size > 1
    // Three filter passes split the results by content type while keeping the original order
    // within each group.
    val live = results.filter { it.contentType == ContentType.LIVE }
    val movies = results.filter { it.contentType == ContentType.MOVIE }
    val series = results.filter { it.contentType == ContentType.SERIES }

    if (results.isEmpty()) {
        // The message quotes the trimmed query, matching the trimmed length test that chose this
        // view.
        Empty(trf("Nothing found for \"{0}\"", query.trim()))
        return
    }
    // A single "search" grid state is shared by every query, so a new query keeps the previous
    // scroll offset.
    val lazyState = state.gridState("search")
    LazyVerticalGrid(
        columns = GridCells.Adaptive(150.dp),
        modifier = Modifier.fillMaxSize(),
        state = lazyState,
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // A local helper that adds a full-width heading item such as "Movies  (12)" to the grid.
        fun header(title: String, count: Int) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                Text(
                    "$title  ($count)",
                    modifier = Modifier.padding(top = 10.dp, bottom = 2.dp),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }

        if (live.isNotEmpty()) {
            header(tr("Live TV"), live.size)
            // Live results span the full line so they read as rows, while movies and series tile
            // as posters.
            items(live.size, key = { live[it].id }, span = { GridItemSpan(maxLineSpan) }) {
                SearchResultsItemContent(live, state, multi, names)(this, it)
            }
        }
        listOf(tr("Movies") to movies, tr("Series") to series).forEach { (label, group) ->
            if (group.isNotEmpty()) {
                header(label, group.size)
                // Keys are prefixed with the group label, so a movie and a series with the same id
                // still get distinct grid keys.
                items(group.size, key = { "$label:${group[it].id}" }) { SearchResultsItemContent(group, state, multi, names)(this, it) }
            }
        }
    }
}
