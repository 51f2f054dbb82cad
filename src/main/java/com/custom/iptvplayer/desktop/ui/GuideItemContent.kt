/*
 * Draws one row of the programme guide for the channel at a given list index. The left cell shows
 * the channel logo and name, and the rest of the row is a ProgrammeRow timeline bounded by start
 * and end. Every row shares the same hScroll, so all timelines scroll sideways together. The
 * channel being watched gets a tinted, bordered cell and an extra label. Clicks on the channel
 * cell or its timeline go to channelClick, and programme clicks write into the shared selected
 * state.
 */
package com.custom.iptvplayer.desktop.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.EpgProgram
import com.custom.iptvplayer.desktop.AppState
import com.custom.iptvplayer.desktop.RemoteImage
import com.custom.iptvplayer.desktop.accentBlue
import com.custom.iptvplayer.desktop.surfaceDark
import com.custom.iptvplayer.util.tr

// One guide row: the channel cell followed by that channel's programme timeline.
private class GuideItemContent(
    private val items: List<Channel>,
    private val watching: Channel?,
    private val byChannel: Map<String, List<EpgProgram>>,
    private val start: Long,
    private val end: Long,
    private val hScroll: ScrollState,
    private val state: AppState,
    private val selected: MutableState<Pair<Channel, EpgProgram>?>,
) {
    /**
     * Runs as a LazyItemScope extension inside a lazy list item block, and index must be a valid
     * position in items.
     */
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val channel = items[index]
        // Channels are matched by id rather than by instance, so a separate Channel object with
        // the same id is still highlighted.
        val isWatching = channel.id == watching?.id
        // The fixed ROW_H height keeps every row the same size, and the 2dp bottom padding leaves
        // the gap between rows.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(ROW_H)
                .padding(bottom = 2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The end padding comes before background, so the 2dp gap to the timeline stays
            // unpainted. The horizontal padding comes after clickable, so the click area still
            // covers the full cell.
            Row(
                modifier = Modifier
                    .width(CHANNEL_COL)
                    .fillMaxHeight()
                    .padding(end = 2.dp)
                    .background(if (isWatching) accentBlue.copy(alpha = 0.32f) else surfaceDark)
                    .then(if (isWatching) Modifier.border(2.dp, accentBlue) else Modifier)
                    .clickable { watchFromGuide(state, channel) }
                    .padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A fixed 44×30 box holds the logo's space even when the image is missing or still
                // loading, which keeps the names aligned.
                Box(
                    modifier = Modifier.size(width = 44.dp, height = 30.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    RemoteImage(
                        url = channel.logoUrl,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
                Spacer(Modifier.width(8.dp))
                Column(horizontalAlignment = Alignment.Start) {
                    // A watched channel gets only one name line, leaving room for the label below
                    // it in the fixed row height.
                    Text(
                        channel.name,
                        maxLines = if (isWatching) 1 else 2,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.Medium,
                    )
                    if (isWatching) {
                        Text(
                            tr("▶ Just watched"),
                            color = accentBlue,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }

            // Programmes are looked up by epgChannelId, not by id. A channel with no entry gets an
            // empty list.
            val programs = byChannel[channel.epgChannelId] ?: emptyList()
            // The same selected programme is passed to every row. Clicking the selected programme
            // again keeps the current pair, so (A, p1) stays (A, p1). Any other click replaces it,
            // so clicking p2 on channel B gives (B, p2).
            ProgrammeRow(
                list = programs,
                start = start,
                end = end,
                hScroll = hScroll,
                selected = selected.value?.second,
                onEmpty = { watchFromGuide(state, channel) },
                onPick = { program ->
                    selected.value = (selected.value?.takeIf { it.second.id == program.id }) ?: (channel to program)
                },
            )
        }
    }
}
