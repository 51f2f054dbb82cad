/*
 * Draws one row of a lazy channel list, showing the channel number, logo, name, current programme
 * with a progress bar, next programme and a favourite control. The now and next EPG maps come in
 * as State objects and are both looked up by the channel's epgChannelId, so a channel without that
 * id shows no programme lines. Clicking anywhere on the row passes the channel to state.open. The
 * row whose id equals the watching channel's id gets a tinted background, a border and a label.
 */
package com.custom.iptvplayer.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.EpgProgram
import com.custom.iptvplayer.desktop.AppState
import com.custom.iptvplayer.desktop.RemoteImage
import com.custom.iptvplayer.desktop.accentBlue
import com.custom.iptvplayer.desktop.surfaceDark
import com.custom.iptvplayer.desktop.surfaceHighlight
import com.custom.iptvplayer.desktop.textSecondary
import com.custom.iptvplayer.util.tr
import com.custom.iptvplayer.util.trf

@Composable
internal fun LazyItemScope.ChannelListItem(
    ch: Channel,
    watching: Channel?,
    nowState: State<Map<String, EpgProgram>>,
    nextState: State<Map<String, EpgProgram>>,
    state: AppState
) {
    // The maps are read through delegation inside this composable, so a change to either State is
    // observed by this row.
    val nowMap by nowState
    val nextMap by nextState
    // This is null both when the channel has no EPG id and when the map has no entry for it, and
    // either case hides the title and progress bar.
    val prog = ch.epgChannelId?.let { nowMap[it] }
    // Channels are matched by id rather than by instance, so a different Channel object with the
    // same id is still highlighted.
    val watchingChan = watching?.id == ch.id
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (watchingChan) accentBlue.copy(alpha = 0.22f) else surfaceDark)
            .then(if (watchingChan) Modifier.border(2.dp, accentBlue, RoundedCornerShape(10.dp)) else Modifier)
            .clickable { state.open(ch) }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Numbers of zero or below print as an empty string, but the fixed 44dp width keeps the
        // logos aligned.
        Text(if (ch.channelNumber > 0) ch.channelNumber.toString() else "", Modifier.width(44.dp), color = textSecondary)
        Box(Modifier.size(64.dp, 40.dp).clip(RoundedCornerShape(6.dp)).background(surfaceHighlight), contentAlignment = Alignment.Center) {
            RemoteImage(ch.logoUrl, null, Modifier.fillMaxSize().padding(3.dp)) {
                Icon(Icons.Default.PlayArrow, contentDescription = null, tint = textSecondary)
            }
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(ch.name, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (watchingChan) Text(tr("▶ Just watched"), style = MaterialTheme.typography.labelSmall, color = accentBlue, fontWeight = FontWeight.Bold)
            prog?.let {
                Text(it.title, style = MaterialTheme.typography.bodySmall, color = textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The floor of 1 keeps the division below finite for a programme whose end equals
                // or precedes its start.
                val total = (it.endTimeMillis - it.startTimeMillis).coerceAtLeast(1)
                // Progress is read lazily so the bar follows the clock without recomposing the row
                val frac = remember(it, total) {
                    { ((System.currentTimeMillis() - it.startTimeMillis).coerceAtLeast(0).toDouble() / total).toFloat() }
                }
                // The lambda form of progress is passed, so the current time is read when the bar
                // draws.
                LinearProgressIndicator(progress = frac, modifier = Modifier.width(220.dp).padding(top = 4.dp).height(3.dp))
            }
        }
        // This uses the same EPG id lookup as the current programme, but against the next map.
        val next = ch.epgChannelId?.let { nextMap[it] }
        if (next != null) {
            // Placeholder {0} receives the formatted start time and {1} the title.
            Text(trf("Next {0}  {1}", clock(next.startTimeMillis), next.title),
                Modifier.width(260.dp).padding(horizontal = 12.dp), color = textSecondary,
                style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        FavoriteButton(ch, state)
    }
}
