/*
 * Draws one card in a lazy list of playlists, showing the name, the source kind with its expiry
 * status, an "In use" marker, and a row of action buttons. The class holds the shared list, the
 * app state and a deletion-confirmation holder, and `invoke` picks the playlist by index. The
 * buttons call `state.useCase` to activate or refresh the playlist, push an edit screen onto
 * `state.nav`, or write the playlist into `confirmDelete` rather than deleting it directly.
 */
package com.custom.iptvplayer.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.custom.iptvplayer.data.model.Playlist
import com.custom.iptvplayer.data.model.PlaylistType
import com.custom.iptvplayer.desktop.AppState
import com.custom.iptvplayer.desktop.accentBlue
import com.custom.iptvplayer.desktop.surfaceDark
import com.custom.iptvplayer.desktop.textSecondary
import com.custom.iptvplayer.util.tr
import com.custom.iptvplayer.util.trf

import java.util.Date
import androidx.compose.material3.Checkbox
import com.custom.iptvplayer.desktop.Screen

class PlaylistItemContent(
    private val items: List<Playlist>,
    private val state: AppState,
    private val confirmDelete: MutableState<Playlist?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be inside `items`, or the lookup throws.
        val p = items[index]
        // The padding before `background` leaves a gap between cards, and the padding after it is
        // inner spacing. Swapping them would change both. `widthIn` caps a card at 900dp on wide
        // windows.
        Column(
            Modifier.fillMaxWidth().widthIn(max = 900.dp)
                .padding(vertical = 6.dp)
                .background(surfaceDark, RoundedCornerShape(12.dp))
                .padding(16.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // `weight(1f)` gives this column all the leftover width, so the "In use" label
                // stays at the right edge.
                Column(Modifier.weight(1f)) {
                    Text(p.name, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                    // Only `XTREAM` gets its own label. Every other type is shown as an M3U
                    // playlist.
                    val kind = if (p.type == PlaylistType.XTREAM) "Xtream Codes" else tr("M3U playlist")
                    val e = p.expiresAt
                    // An expiry of 0 means the playlist never expires
                    val expiry = if (e != null) {
                        // `e` is compared with `System.currentTimeMillis()` and passed to `Date`,
                        // so it is read as epoch milliseconds. A past value gives "Expired <date>"
                        // and a future one gives "Expires <date>". A null expiry adds nothing, so
                        // the line shows the kind alone.
                        if (e == 0L) " · " + tr("Never expires")
                        else if (e < System.currentTimeMillis()) " · " + trf("Expired {0}", dateFmt.format(Date(e)))
                        else " · " + trf("Expires {0}", dateFmt.format(Date(e)))
                    } else ""
                    // The provider's connection limit, when it gives one.
                    val screens = if (p.maxConnections > 0) " · " + trf("{0} screens", p.maxConnections) else ""
                    Text(kind + expiry + screens, color = textSecondary, style = MaterialTheme.typography.bodySmall)
                }
                // Switched off playlists stay listed; the last one that is on can't be switched off.
                Checkbox(p.isEnabled, onCheckedChange = { state.setEnabled(p, it) })
                Text(if (p.isEnabled) tr("On") else tr("Off"), color = textSecondary, modifier = Modifier.padding(end = 12.dp))
                if (p.isActive) Text(tr("In use"), color = accentBlue, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(end = 12.dp))
            }
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The Use button appears only for inactive playlists.
                if (!p.isActive) Button(onClick = SwitchPlaylistAndBack(state, p)) { Text(tr("Use")) }
                OutlinedButton(onClick = UpdatePlaylistAction(state, p)) { Text(tr("Refresh")) }
                OutlinedButton(onClick = {
                    state.go(Screen.AddPlaylist(p))
                }) { Text(tr("Edit")) }
                // `remember(p)` keeps one lambda per playlist and rebuilds it when `p` changes, so
                // the click never stores a stale playlist.
                OutlinedButton(onClick = remember(p) {
                    {
                        confirmDelete.value = p
                    }
                }) { Text(tr("Delete")) }
            }
        }
    }
}
