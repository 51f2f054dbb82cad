/*
 * Draws one search-result grid cell for the channel at the index the lazy grid passes in. The cell
 * holds a rounded 2:3 poster box with the remote logo and the channel name below it. When
 * showPlaylist is set, it also shows the playlist name looked up in names by the channel's
 * playlistId. Clicking anywhere in the cell runs the handler that searchResultClick builds from
 * state and that channel.
 */
package com.custom.iptvplayer.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.ContentType
import com.custom.iptvplayer.desktop.AppState
import com.custom.iptvplayer.desktop.RemoteImage
import com.custom.iptvplayer.desktop.surfaceDark
import com.custom.iptvplayer.desktop.surfaceHighlight
import com.custom.iptvplayer.desktop.textSecondary



/** Grid cell for one channel in the search results: poster, name and, optionally, the playlist name. */
internal class SearchResultsItemContent(
    private val items: List<Channel>,
    private val state: AppState,
    private val showPlaylist: Boolean,
    private val names: Map<Long, String>
) {
    /**
     * The grid calls this once per visible index, so index must lie within items or items[index]
     * throws.
     */
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val ch = items[index]
        // Live results are a row with the logo and the favourite heart; movies and series a poster.
        if (ch.contentType == ContentType.LIVE) {
            // The modifier order matters: clip comes before background so the fill is
            // rounded, and clickable comes before padding so the padded edge is also
            // part of the click target.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(surfaceDark)
                    .clickable { state.open(ch) }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The fixed 64x40 slot keeps every row's name column aligned whatever
                // the logo's aspect ratio is. The highlight fill shows behind
                // transparent logos and behind the fallback icon.
                Box(
                    modifier = Modifier
                        .size(64.dp, 40.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(surfaceHighlight),
                    contentAlignment = Alignment.Center,
                ) {
                    // The 3dp padding insets the image from the slot's rounded edges.
                    RemoteImage(
                        url = ch.logoUrl,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize().padding(3.dp),
                    ) {
                        // Shown when the channel has no usable logo
                        Icon(Icons.Default.PlayArrow, contentDescription = null, tint = textSecondary)
                    }
                }
                Spacer(Modifier.width(14.dp))
                // weight(1f) gives the name whatever width is left after the
                // unweighted children are measured, so a long name is cut with an
                // ellipsis instead of pushing the favorite button out of the row.
                Text(
                    ch.name,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleSmall,
                )
                if (showPlaylist) {
                    // When a channel's playlistId has no entry in names, the label is
                    // an empty string. For example, with names = {"a" to "Sports"} and
                    // playlistId "b", the label is blank.
                    Text(
                        names[ch.playlistId] ?: "",
                        color = textSecondary,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                // The button goes last, so it sits at the row's end after the weighted
                // name and the optional label.
                FavoriteButton(ch, state)
            }
            return
        }
        // Clipping before clickable keeps the press indication inside the cell's rounded 10dp
        // corners.
        Column(
            Modifier
                .clip(RoundedCornerShape(10.dp))
                .clickable(enabled = true, onClick = searchResultClick(state, ch)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Height follows width at 2:3, so a 120dp-wide cell gets a 180dp-tall poster;
            // surfaceHighlight shows wherever the image leaves the box uncovered.
            Box(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(2f / 3f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(surfaceHighlight),
                contentAlignment = Alignment.TopStart
            ) {
                // Crop scales the logo to fill the box and trims what overflows, so every poster
                // keeps the same shape.
                RemoteImage(
                    url = ch.logoUrl,
                    contentDescription = ch.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    placeholder = searchResultImageContent(ch),
                )
            }
            // Names longer than two lines end in an ellipsis, which bounds the cell's height.
            Text(
                ch.name,
                modifier = Modifier.padding(start = 2.dp, top = 6.dp, end = 2.dp),
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            if (showPlaylist) {
                // A playlistId missing from names falls back to an empty string, so the Text is
                // still shown rather than skipped.
                Text(
                    names[ch.playlistId] ?: "",
                    modifier = Modifier.padding(horizontal = 2.dp),
                    style = MaterialTheme.typography.labelSmall,
                    color = textSecondary,
                    maxLines = 1
                )
            }
        }
    }
}

/** Opens the result as the player or, for a series, its episodes. */
private fun searchResultClick(state: AppState, ch: Channel): () -> Unit = { state.open(ch) }

/** The poster's stand-in until the cover arrives: the name's initials on the plain tile. */
private fun searchResultImageContent(ch: Channel): @Composable () -> Unit = {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(initials(ch.name), color = textSecondary) }
}
