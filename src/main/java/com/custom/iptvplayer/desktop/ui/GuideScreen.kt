/*
 * Draws a channel-by-time programme grid for live channels. The top bar switches the category, and
 * a preview strip shows the selected or currently airing programme. Below it, a time header and
 * one ProgrammeRow per channel share a single horizontal ScrollState, so the labels and cells stay
 * aligned. Programmes for every listed channel come from one EPG query over a window that is fixed
 * when the screen first composes, then are grouped by EPG channel id for the rows. Clicks on
 * channel cells and on empty rows go through watchFromGuide, which uses AppState's preview to
 * choose between opening, previewing and going full screen.
 */
package com.custom.iptvplayer.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.ContentType
import com.custom.iptvplayer.data.model.EpgProgram
import com.custom.iptvplayer.desktop.AppState
import com.custom.iptvplayer.desktop.Cat
import com.custom.iptvplayer.desktop.accentBlue
import com.custom.iptvplayer.desktop.surfaceDark
import com.custom.iptvplayer.desktop.surfaceHighlight
import com.custom.iptvplayer.desktop.textSecondary
import com.custom.iptvplayer.util.tr
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.flowOf

/**
 * One hour spans 300 dp, so a 30-minute programme is 150 dp wide and the whole 12-hour window is
 * 3600 dp.
 */
private val HOUR_WIDTH = 300.dp
/**
 * Sets both the window length (end = start + HOURS hours) and the number of half-hour header
 * labels (HOURS * 2 = 24).
 */
private const val HOURS = 12
/**
 * The time header starts with a spacer of this same width, so its labels line up with the
 * programme cells in each row.
 */
val CHANNEL_COL = 220.dp
val ROW_H = 56.dp

/** The TV Guide: each channel runs across a 12-hour window starting at the last half hour;
 *  the show playing now is highlighted, and clicking a programme shows what it's about above.
 *  With a preview open, a click on a channel previews it there; a second click on the same
 *  channel goes full screen.
 *
 *  Only the visible rows compose (LazyColumn). */
@Composable
fun GuideScreen(state: AppState) {
    // The guide only lists live channels.
    LaunchedEffect(Unit) { if (state.tab.value != ContentType.LIVE) state.setTab(ContentType.LIVE) }
    val rows by state.items.collectAsState()
    val categories by state.categories.collectAsState()
    val selectedCat by state.category.collectAsState()
    val epgStatus by state.epg.status.collectAsState()
    // Epoch millis are rounded down to a multiple of 1,800,000 (30 minutes), so a time of 10:47:12
    // becomes 10:30:00. remember keeps this fixed for the life of the composition, so the window
    // does not slide while the screen stays open.
    val start = remember { System.currentTimeMillis().let { it - it % 1_800_000L } }
    // Twelve hours later, that is start + 43,200,000 ms.
    val end = start + HOURS * 3_600_000L
    // Channels without an epgChannelId are dropped and duplicates removed, so the query asks for
    // each guide id once. The list is rebuilt on every recomposition, but remember(ids) compares
    // it by equality.
    val ids = rows.mapNotNull { it.epgChannelId }.distinct()
    // One flow for all channels in the list, not one per row.
    val programs by remember(ids) {
        // With no ids, a flow of one empty list stands in, so the EPG query is never called with
        // nothing to look up.
        if (ids.isEmpty()) flowOf(emptyList())
        else state.epg.observeForChannelsInWindow(ids, start, end)
    }.collectAsState(emptyList())
    // Regrouped only when the programme list changes; each row then looks up its own epgChannelId
    // here.
    val byChannel = remember(programs) { programs.groupBy { it.epgChannelId } }
    // Holds the channel along with the programme so the strip can show the channel name. It is
    // only ever set by a programme click, and nothing here clears it.
    val selectedState = remember { mutableStateOf<Pair<Channel, EpgProgram>?>(null) }
    var selected by selectedState
    // Shared by the time header and every ProgrammeRow, so they all scroll horizontally as one.
    val hScroll = rememberScrollState()
    // Scroll position kept by AppState under the "guide" key.
    val listState = state.listState("guide")
    val watching = state.lastWatched
    // Bring the channel being watched into view.
    LaunchedEffect(watching?.id, rows.size) {
        // Runs again when the watched channel or the row count changes, such as after a category
        // switch. Scrolling to i - 2 leaves two rows above it for context: index 7 scrolls to 5,
        // and index 1 scrolls to 0.
        val i = rows.indexOfFirst { it.id == watching?.id }
        if (i >= 0) listState.scrollToItem((i - 2).coerceAtLeast(0))
    }

    Column(Modifier.fillMaxSize()) {
        // Top bar: back, title, category chips (shared with Home through state.category) and refresh.
        Row(
            Modifier.fillMaxWidth().background(surfaceDark).padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = { state.back() }) { Icon(Icons.Filled.ArrowBack, null) }
            Text(tr("TV Guide"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(16.dp))
            // Takes the remaining width through weight and scrolls on its own, which keeps the
            // refresh button pinned at the right end.
            Row(
                Modifier.weight(1f).horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // All and Favourites write fixed sentinel strings, not a category id, and the chip
                // is selected when state.category holds the same string.
                TabChip(tr("All"), selectedCat == Cat.ALL) { state.category.value = Cat.ALL }
                TabChip(tr("★ Favourites"), selectedCat == Cat.FAVORITES) { state.category.value = Cat.FAVORITES }
                for (c in categories) {
                    TabChip(c.name, selectedCat == c.categoryId) { state.category.value = c.categoryId }
                }
            }
            // Progress and errors from the refresh show up through epgStatus in the strip's hint
            // text.
            IconButton(onClick = { state.refreshGuide() }) { Icon(Icons.Filled.Refresh, null) }
        }

        // Preview strip: the preview video is placed over the black placeholder box. Beside it,
        // the selected programme (or what's on now on the channel being watched); otherwise a hint.
        val fallbackPlaying = watching?.let { w ->
            rows.firstOrNull { it.id == w.id }?.let { ch ->
                byChannel[ch.epgChannelId]?.firstOrNull { it.startTimeMillis <= System.currentTimeMillis() && it.endTimeMillis > System.currentTimeMillis() }?.let { ch to it }
            }
        }
        // A clicked programme wins. Otherwise the strip uses what is airing now on the watched
        // channel, which is found only if that channel is in the current rows and has guide data.
        // If both are missing, the hint is shown.
        val shown = selected ?: fallbackPlaying
        val preview = state.preview
        // Used to turn window pixel positions into the units that preview.video.place receives.
        val density = LocalDensity.current.density
        // 200 dp fits the 180 dp video box plus 10 dp of padding above and below; without a
        // preview the strip is only 96 dp tall.
        Row(
            Modifier.fillMaxWidth().height(if (preview != null) 200.dp else 96.dp)
                .background(Color(0xFF101318)).padding(horizontal = 20.dp, vertical = 10.dp),
        ) {
            if (preview != null) {
                // This callback runs after layout and again when the box's position may have
                // changed, so the video is re-placed whenever the window resizes or the layout
                // shifts.
                Box(Modifier.size(320.dp, 180.dp).background(Color.Black).onGloballyPositioned { c ->
                    val p = c.positionInWindow()
                    // Pixels are divided by density and rounded. At density 2, a box at x = 80 px
                    // and 640 px wide becomes place(40, …, 320, …).
                    preview.video.place((p.x / density).roundToInt(), (p.y / density).roundToInt(), (c.size.width / density).roundToInt(), (c.size.height / density).roundToInt())
                    preview.video.reveal(true)
                })
                Spacer(Modifier.width(20.dp))
            }
            if (shown != null) {
                Column(Modifier.weight(1f)) {
                    Text(shown.second.title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, maxLines = 1)
                    Text(
                        "${shown.first.name} · ${clock(shown.second.startTimeMillis)} – ${clock(shown.second.endTimeMillis)}",
                        style = MaterialTheme.typography.bodySmall, color = textSecondary,
                    )
                    // A missing description shows as an empty line, so the strip keeps the same
                    // layout.
                    Text(
                        shown.second.description ?: "",
                        style = MaterialTheme.typography.bodySmall, color = textSecondary,
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                    )
                }
                // This button differs from watchFromGuide: with a preview of another channel open,
                // it opens the shown channel rather than previewing it.
                TextButton(onClick = {
                    val p = state.preview
                    if (p != null && p.channel.id == shown.first.id) state.watchPreviewFullscreen() else state.open(shown.first)
                }) { Icon(Icons.Filled.PlayArrow, null, modifier = Modifier.size(16.dp)); Spacer(Modifier.width(6.dp)); Text(tr("Watch")) }
            } else {
                // Order matters here. While loading, the loading text wins even if programmes have
                // already arrived, and a status message is shown before the empty-guide check.
                Text(
                    when {
                        epgStatus.loading -> tr("Loading the TV guide…")
                        epgStatus.message != null -> epgStatus.message!!
                        programs.isEmpty() -> tr("No guide information for these channels yet.")
                        preview != null -> tr("Click a channel (or what's on now) to show it in the preview. Click it again, or click the picture, to watch full screen.")
                        else -> tr("Click a channel, or the show that's on now, to watch it. Click a later show to see what it's about.")
                    },
                    color = textSecondary,
                )
            }
        }

        // Time header: half-hour labels, scrolled together with the programme rows.
        Row(Modifier.fillMaxWidth().height(28.dp).background(surfaceDark)) {
            // Same width as the channel column, so the half-hour labels start where the programme
            // cells start.
            Spacer(Modifier.width(CHANNEL_COL))
            Row(Modifier.horizontalScroll(hScroll)) {
                // 24 labels of 150 dp each add up to 3600 dp, the same width as a ProgrammeRow, so
                // the header and rows stop scrolling together.
                repeat(HOURS * 2) { i ->
                    Text(clock(start + i * 1_800_000L), modifier = Modifier.width(HOUR_WIDTH / 2).padding(start = 6.dp, top = 4.dp), style = MaterialTheme.typography.labelMedium, color = textSecondary)
                }
            }
        }

        if (rows.isEmpty()) Empty(tr("No channels in this category"))
        else LazyColumn(Modifier.fillMaxSize(), state = listState) {
            // Rows are keyed by channel id, so ids must be unique within rows; LazyColumn rejects
            // duplicate keys.
            items(
                items = rows,
                key = { it.id },
            ) { ch ->
                Row(Modifier.fillMaxWidth().height(ROW_H), verticalAlignment = Alignment.CenterVertically) {
                    // Clicking the channel cell previews it, or goes full screen on the second click.
                    Row(
                        Modifier.width(CHANNEL_COL).fillMaxHeight().background(surfaceDark)
                            .clickable(onClick = WatchFromGuideAction(state, ch)).padding(horizontal = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Highlights the channel being watched.
                        val watchingRow = watching?.id == ch.id
                        // The circle turns accent blue on the watched channel's row.
                        Box(
                            Modifier.size(26.dp).clip(CircleShape).background(if (watchingRow) accentBlue else Color(0x22FFFFFF)),
                            contentAlignment = Alignment.Center,
                        ) { Text(initials(ch.name), style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold, maxLines = 1) }
                        Spacer(Modifier.width(8.dp))
                        Text(ch.name, style = MaterialTheme.typography.bodySmall, maxLines = 2, fontWeight = if (watchingRow) FontWeight.Bold else FontWeight.Normal)
                    }
                    // A channel with no matching programmes gets an empty list and so shows the
                    // "No information" cell.
                    val list = byChannel[ch.epgChannelId].orEmpty()
                    // Clicking a programme only selects it for the strip, while clicking the empty
                    // cell watches the channel. Passing the selected programme lets the row
                    // highlight it by equality.
                    ProgrammeRow(list, start, end, hScroll, selected?.second, onEmpty = WatchFromGuideOnClick(state, ch), onPick = GuideProgramSelect(ch, state, selectedState))
                }
            }
        }
    }
}

/** One channel's run of programme cells across the shared time window. A channel with no
 *  programmes gets a single clickable "No information" cell. */
@Composable
internal fun ProgrammeRow(list: List<EpgProgram>, start: Long, end: Long, hScroll: ScrollState, selected: EpgProgram?, onEmpty: () -> Unit, onPick: (EpgProgram) -> Unit) {
    // Read once per composition, so the airing highlight only moves when the row recomposes.
    val now = System.currentTimeMillis()
    Box(Modifier.fillMaxHeight().horizontalScroll(hScroll)) {
        // A fixed 3600 dp canvas in which every cell is placed absolutely through offset.
        Box(Modifier.width(HOUR_WIDTH * HOURS).fillMaxHeight()) {
            if (list.isEmpty()) {
                Box(
                    Modifier.fillMaxSize().padding(end = 2.dp).background(Color(0xFF12151A)).clickable { onEmpty() }.padding(start = 10.dp),
                    contentAlignment = Alignment.CenterStart,
                ) { Text(tr("No information"), style = MaterialTheme.typography.bodySmall, color = textSecondary.copy(alpha = 0.6f)) }
            }
            // Sorted by start time, so when programmes overlap the later one is drawn on top in
            // the Box.
            for (p in list.sortedBy { it.startTimeMillis }) {
                // Clipped to the window. A 10:00–11:00 show with start at 10:30 gives s = 10:30,
                // so it is drawn from x = 0 and is 150 dp wide.
                val s = p.startTimeMillis.coerceAtLeast(start)
                val e = p.endTimeMillis.coerceAtMost(end)
                // Skips programmes that lie wholly outside the window or end up with zero length
                // after clipping.
                if (e <= s) continue
                // A show starting 90 minutes after start sits at 1.5 × 300 = 450 dp.
                val x = HOUR_WIDTH * ((s - start) / 3_600_000f)
                val w = HOUR_WIDTH * ((e - s) / 3_600_000f)
                // Uses the unclipped times, so a show that began before the window can still be
                // marked as airing.
                val airing = p.startTimeMillis <= now && p.endTimeMillis > now
                // Colour precedence: selected first, then airing, then the default highlight.
                Box(
                    Modifier.offset(x = x).width(w).fillMaxHeight().padding(end = 2.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(if (p == selected) accentBlue else if (airing) Color(0xFF233A5E) else surfaceHighlight)
                        .clickable { onPick(p) }.padding(horizontal = 8.dp),
                    contentAlignment = Alignment.CenterStart,
                ) { Text(p.title, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis) }
            }
        }
    }
}

/** Without a preview, opens the channel. A click on the channel already in the preview goes
 *  full screen; any other channel replaces the preview. */
internal fun watchFromGuide(state: AppState, ch: Channel) {
    // Read once, so the null check and the channel comparison below act on the same preview.
    val preview = state.preview
    // The null case comes first, which makes preview.channel safe to read in the next branch.
    when {
        preview == null -> state.open(ch)
        preview.channel.id == ch.id -> state.watchPreviewFullscreen()
        else -> state.previewChannel(ch)
    }
}

/** Up to two initials for a channel without a logo: "BBC One" gives "BO". */
internal fun initials(name: String): String =
    name.split(' ', '-', '_').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }
