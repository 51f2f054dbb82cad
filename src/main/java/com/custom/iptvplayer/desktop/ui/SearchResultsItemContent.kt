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
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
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
import com.custom.iptvplayer.desktop.AppState
import com.custom.iptvplayer.desktop.RemoteImage
import com.custom.iptvplayer.desktop.surfaceHighlight
import com.custom.iptvplayer.desktop.textSecondary

/** Grid cell for one channel in the search results: poster, name and, optionally, the playlist name. */
internal class SearchResultsItemContent(
    private val items: List<Channel>,
    private val state: AppState,
    private val showPlaylist: Boolean,
    private val names: Map<String, String>
) : @Composable (LazyGridItemScope.(Int) -> Unit) {
    /**
     * The grid calls this once per visible index, so index must lie within items or items[index]
     * throws.
     */
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val ch = items[index]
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
                    label = ch.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    content = searchResultImageContent(ch),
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
                val pname = names[ch.playlistId] ?: ""
                Text(
                    pname,
                    modifier = Modifier.padding(horizontal = 2.dp),
                    style = MaterialTheme.typography.labelSmall,
                    color = textSecondary,
                    maxLines = 1
                )
            }
        }
    }
}
