/*
 * Draws one clickable row for each episode in a lazy list, taking the episode from the list by
 * index. Watch progress comes from the watched map, which is keyed by stream URL. When an entry
 * records a positive duration, the row shows either a percentage or a plain watched label.
 * Clicking the row opens the episode through SeriesScreenOpenEpisode.
 */
package com.custom.iptvplayer.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.Episode
import com.custom.iptvplayer.data.model.WatchHistory
import com.custom.iptvplayer.desktop.AppState
import com.custom.iptvplayer.desktop.surfaceDark
import com.custom.iptvplayer.desktop.textSecondary
import com.custom.iptvplayer.util.tr
import com.custom.iptvplayer.util.trf

internal class SeriesScreenItemContent(
    private val items: List<Episode>,
    private val watched: Map<String, WatchHistory>,
    private val state: AppState,
    private val series: Channel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val ep = items[index]
        // The map is keyed by stream URL, so progress follows the stream rather than the episode
        // id; a missing entry shows no progress line.
        val watchedEntry = watched[ep.streamUrl]
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 3.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(surfaceDark)
                .clickable(onClick = SeriesScreenOpenEpisode(state, series, ep)::invoke)
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.PlayArrow, contentDescription = null)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("${ep.episodeNum}. ${ep.title}", fontWeight = FontWeight.Medium)
                // Requiring a positive duration avoids dividing by zero. Multiplying before the
                // integer division keeps precision, so 1,200,000 of 2,400,000 ms gives 50, and
                // positions past the end clamp to 100.
                if (watchedEntry != null && watchedEntry.durationMs > 0) {
                    // Above 95% the episode counts as fully watched
                    val pct = (watchedEntry.positionMs * 100 / watchedEntry.durationMs).coerceIn(0L, 100L)
                    // A value of exactly 95 still shows as a percentage; 96 and above show only
                    // the plain Watched label.
                    val pctText = if (pct > 95) tr("Watched") else trf("Watched {0}%", pct)
                    Text(pctText, color = textSecondary, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
