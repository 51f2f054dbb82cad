/*
 * Renders one search result as a clickable rounded row: the channel's logo with a play-icon
 * fallback, its name, optionally the name of its playlist, and a favorite button. The class holds
 * the result list, the app state, the flag for the playlist label and a map from playlist id to
 * display name. Each call to invoke draws the channel at the given index, so the grid's item count
 * must match the size of items. A click anywhere on the row passes the channel to
 * AppState.openChannelDetail.
 */
package com.custom.iptvplayer.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.desktop.AppState
import com.custom.iptvplayer.desktop.RemoteImage
import com.custom.iptvplayer.desktop.surfaceDark
import com.custom.iptvplayer.desktop.surfaceHighlight
import com.custom.iptvplayer.desktop.textSecondary

/** Grid cell for one channel in the search results: logo, name, optional playlist name and favorite toggle. */
class SearchResultsItemContent(
    private val items: List<Channel>,
    private val state: AppState,
    private val showPlaylist: Boolean,
    private val names: Map<String, String>,
) {
    /**
     * Takes the grid item scope and the index, the same pair a lazy grid hands to each item's
     * content, so an instance can be called once per cell.
     */
    @Composable
    operator fun invoke(scope: LazyGridItemScope, idx: Int) {
                        // items[idx] throws IndexOutOfBoundsException for any index outside 0
                        // until items.size.
                        val ch = items[idx]
                        // The modifier order matters: clip comes before background so the fill is
                        // rounded, and clickable comes before padding so the padded edge is also
                        // part of the click target.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(surfaceDark)
                                .clickable { state.openChannelDetail(ch) }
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
    }
}
