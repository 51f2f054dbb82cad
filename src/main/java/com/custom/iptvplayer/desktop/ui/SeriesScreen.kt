/*
 * Shows one series with its poster and plot on the left and, on the right, season tabs above a
 * lazily built episode list. Episodes come from the AppState episode cache when present; otherwise
 * they are fetched once through the playlists loader and stored in that cache. The chosen season
 * is also kept per series in AppState, so coming back to a series restores its tab. Recent entries
 * are indexed by stream URL and handed to every episode row.
 */
package com.custom.iptvplayer.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.Episode
import com.custom.iptvplayer.desktop.AppState
import com.custom.iptvplayer.desktop.RemoteImage
import com.custom.iptvplayer.desktop.surfaceDark
import com.custom.iptvplayer.desktop.surfaceHighlight
import com.custom.iptvplayer.desktop.textSecondary
import com.custom.iptvplayer.util.tr
import com.custom.iptvplayer.util.trf

/** A series page: poster and plot beside season tabs and the episode list. */
@Composable
fun SeriesScreen(state: AppState, series: Channel) {
    // Joins playlist id and stream id, for example "3:871", so equal stream ids from different
    // playlists get separate cache entries, season choices and scroll states.
    val key = "${series.playlistId}:${series.streamId}"
    // Starting from the cache lets a revisit show episodes at once and skip the load below; null
    // means not loaded yet.
    var episodes by remember { mutableStateOf(state.episodeCache[key]) }
    var error by remember { mutableStateOf<String?>(null) }
    var season by remember { mutableStateOf(state.seasonChosen[key]) }
    // Copies every non-null season choice back to AppState, so the selection outlives this screen.
    LaunchedEffect(season) { season?.let { state.seasonChosen[key] = it } }

    val recent by state.recent.collectAsState()
    // When several recent entries share a stream URL, associateBy keeps the last one.
    val watched = recent.associateBy { it.streamUrl }

    // Keyed on series.id, so it runs once per series; the early return skips fetching when the
    // cache already supplied the episodes.
    LaunchedEffect(series.id) {
        if (episodes != null) return@LaunchedEffect
        state.playlists.loadSeriesEpisodes(series.playlistId, series.streamId)
            .onSuccess { eps ->
                episodes = eps
                state.episodeCache[key] = eps
                // Picks a default only when no season was remembered, using the first episode's
                // season as returned rather than the lowest number; it stays null for an empty
                // list.
                if (season == null) season = eps.firstOrNull()?.season
            }
            .onFailure { error = it.message ?: tr("Couldn't load the episodes.") }
    }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().background(surfaceDark)
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = { state.back() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, tr("Back"))
            }
            Text(series.name, style = MaterialTheme.typography.titleLarge,
                 fontWeight = FontWeight.Bold, maxLines = 1)
            Spacer(Modifier.weight(1f))
            FavoriteButton(series, state)
        }

        Row(
            Modifier.fillMaxSize().padding(24.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(Modifier.width(240.dp)) {
                // Fixed 240 by 360 frame with the image cropped to fill it, so posters of any
                // shape keep the same size.
                Box(Modifier.size(240.dp, 360.dp).clip(RoundedCornerShape(12.dp))
                        .background(surfaceHighlight), contentAlignment = Alignment.TopStart) {
                    RemoteImage(series.logoUrl, series.name, Modifier.fillMaxSize(), ContentScale.Crop)
                }
                Spacer(Modifier.height(12.dp))
                // The plot is shown only when it is non-null and not blank.
                series.plot?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = textSecondary, style = MaterialTheme.typography.bodySmall)
                }
            }

            Column(Modifier.weight(1f)) {
                // Branch order matters: an error wins over all else, null episodes mean loading,
                // and only a non-empty list reaches the tabs.
                when {
                    error != null -> Text(error!!, color = textSecondary)
                    episodes == null -> CircularProgressIndicator()
                    episodes!!.isEmpty() ->
                        Text(tr("No episodes are listed for this series yet."), color = textSecondary)
                    else -> {
                        // Tabs follow the order in which seasons first appear in the list;
                        // distinct drops repeats.
                        val seasons = episodes!!.map { it.season }.distinct()
                        Row(Modifier.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            for (s in seasons) {
                                // A positive season gets a numbered label such as "Season 2"; zero
                                // or negative gets the generic label.
                                val label = if (s > 0) trf("Season {0}", s) else tr("Episodes")
                                TabChip(label, season == s, onClick = { season = s })
                            }
                        }
                        Spacer(Modifier.height(12.dp))
                        // The season is part of the key, for example "eps:3:871:2", so each tab
                        // keeps its own scroll position.
                        LazyColumn(state = state.listState("eps:$key:$season")) {
                            // A remembered season that none of the episodes carry gives an empty
                            // list and no highlighted tab.
                            val list = episodes!!.filter { it.season == season }
                            // Rows are keyed by episode id, so ids must be unique within a season.
                            items(list.size, key = { list[it].id }) { SeriesScreenItemContent(list, watched, state, series)(this, it) }
                        }
                    }
                }
            }
        }
    }
}
