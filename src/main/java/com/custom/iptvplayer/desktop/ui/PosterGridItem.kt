/*
 * Draws one poster tile for a channel: a 2:3 artwork box with overlays, then the title and an
 * optional star rating underneath. The caller chooses the extras. A non-null remove callback adds
 * a close button in the top-left corner, and a progress fraction above 0.01 adds a bar along the
 * bottom. Clicks on the whole column go to onOpen.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.desktop.AppState
import com.custom.iptvplayer.desktop.RemoteImage
import com.custom.iptvplayer.desktop.favoriteGold
import com.custom.iptvplayer.desktop.surfaceHighlight

/**
 * The two nullable parameters let one card serve both plain grids and a continue-watching row;
 * passing null hides the close button or the progress bar.
 */
@Composable
internal fun PosterCard(
    ch: Channel,
    state: AppState,
    onOpen: () -> Unit,
    onContinueWatchingRemove: (() -> Unit)?,
    progressFraction: Float?
) {
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onOpen),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The aspect ratio makes the height 1.5 times the width, so a 120 dp wide tile is 180 dp
        // tall. The clip and background are repeated here so the artwork gets rounded corners and
        // the highlight colour shows behind it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(10.dp))
                .background(surfaceHighlight)
        ) {
            RemoteImage(
                url = ch.logoUrl,
                contentDescription = ch.name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            ) {
                // The trailing lambda passed to RemoteImage draws a plain highlight-coloured fill
                // the size of the frame.
                Box(Modifier.fillMaxSize().background(surfaceHighlight))
            }
            // Box children stack in declaration order, so the favorite button and the later
            // overlays draw on top of the image.
            Box(Modifier.align(Alignment.TopEnd)) {
                FavoriteButton(ch, state)
            }
            if (onContinueWatchingRemove != null) {
                IconButton(
                    onClick = onContinueWatchingRemove,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(4.dp)
                        .size(32.dp)
                        .background(Color(0xAA000000), CircleShape)
                ) {
                    Icon(Icons.Default.Close, contentDescription = "Remove from continue watching", tint = Color.White, modifier = Modifier.size(18.dp))
                }
            }
            // Null counts as 0, and any value at or below 0.01 is hidden. With 0.5, the bar is
            // half filled across the bottom 4 dp.
            val progress = progressFraction ?: 0f
            if (progress > 0.01f) {
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(4.dp)
                )
            }
        }
        Text(
            ch.name,
            Modifier.padding(start = 2.dp, top = 6.dp, end = 2.dp),
            maxLines = 2,
            style = MaterialTheme.typography.bodyMedium,
            overflow = TextOverflow.Ellipsis
        )
        // Blank strings and the exact text "0" count as no rating. So "7.5" shows "★ 7.5", while
        // "0" shows nothing and "0.0" still appears.
        val rating = ch.rating?.takeIf { it.isNotBlank() && it != "0" }
        if (rating != null) {
            Text(
                "★ $rating",
                Modifier.padding(start = 2.dp),
                style = MaterialTheme.typography.labelSmall,
                color = favoriteGold
            )
        }
    }
}
