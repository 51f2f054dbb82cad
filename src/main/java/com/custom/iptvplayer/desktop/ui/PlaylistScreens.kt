/*
 * Draws two desktop Compose screens for managing playlists: a home list of saved playlists and an
 * add/edit form. Both work through the shared AppState. The list collects allPlaylists and
 * navigates with state.go and state.back. Before it opens Screen.Add it sets
 * state.editingPlaylistId to the playlist's id, or to null for a new one, while the form receives
 * the playlist as its editing parameter. The form keeps every field in remembered local state and
 * only hands values to AppState when its button is pressed, through state.work.
 */
package com.custom.iptvplayer.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.custom.iptvplayer.data.model.Playlist
import com.custom.iptvplayer.data.model.PlaylistType
import com.custom.iptvplayer.desktop.AppState
import com.custom.iptvplayer.desktop.surfaceDark
import com.custom.iptvplayer.desktop.textSecondary
import com.custom.iptvplayer.util.tr
import com.custom.iptvplayer.util.trf
import java.text.SimpleDateFormat
import com.custom.iptvplayer.desktop.Screen

/**
 * One shared formatter for the "Added" dates on playlist cards, e.g. a createdAt of epoch millis
 * becomes text like "Mar 5, 2024" in the JVM default locale and time zone.
 */
internal val dateFmt = SimpleDateFormat("MMM d, yyyy")

/**
 * Header row shared by both screens; when canGoBack is false the back button is replaced by a 12dp
 * spacer so the title keeps its indent.
 */
@Composable
private fun TopBar(title: String, state: AppState, canGoBack: Boolean = true) {
    Row(
        Modifier.fillMaxWidth().background(surfaceDark).padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The back button only calls state.back(), so where it leads is decided by AppState's
        // navigation history.
        if (canGoBack) IconButton(onClick = { state.back() }) { Icon(Icons.Default.ArrowBack, "Back") } else Spacer(
            Modifier.width(12.dp),
        )
        Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
    }
}

// ---------------- Playlists list (home) ----------------

@Composable
fun PlaylistsScreen(state: AppState) {
    // Collected as Compose state so the list recomposes whenever AppState adds, updates or removes
    // a playlist.
    val list by state.allPlaylists.collectAsState()
    // Holds the playlist awaiting delete confirmation; non-null means the dialog at the bottom of
    // this screen is shown.
    val confirmDeleteState = remember { mutableStateOf<Playlist?>(null) }
    var confirmDelete by confirmDeleteState

    Column(Modifier.fillMaxSize()) {
        TopBar(tr("Playlists"), state)
        LazyColumn(
            Modifier.fillMaxSize().padding(horizontal = 24.dp),
            contentPadding = PaddingValues(vertical = 16.dp),
        ) {
            // Keying rows by id keeps each row's identity stable when playlists are inserted or
            // deleted above it.
            items(list.size, key = { list[it].id }) { PlaylistItemContent(list, state, confirmDeleteState)(this, it) }
            // The add button is a trailing list item, so it scrolls with the playlists; it clears
            // editingPlaylistId so the form opens empty.
            item {
                OutlinedButton(
                    onClick = { state.go(Screen.AddPlaylist()) },
                    Modifier.fillMaxWidth().padding(vertical = 4.dp),
                ) { Icon(Icons.Default.Add, null); Spacer(Modifier.width(8.dp)); Text(tr("Add another playlist")) }
            }
        }
    }

    // Both confirm and dismiss reset confirmDelete to null, which removes the dialog on the next
    // recomposition.
    confirmDelete?.let { p ->
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            confirmButton = { TextButton({ state.deletePlaylist(p.id); confirmDelete = null }) { Text(tr("Delete")) } },
            dismissButton = { TextButton({ confirmDelete = null }) { Text(tr("Cancel")) } },
            title = { Text(trf("Delete {0}?", p.name)) },
            text = { Text(tr("This removes the playlist, channels and saved logins from this PC.")) },
        )
    }
}

// ---------------- Add / edit playlist ----------------

@Composable
fun AddPlaylistScreen(state: AppState, editing: Playlist?) {
    // Every field starts from the edited playlist, or from an empty default for a new one, and a
    // new playlist defaults to an Xtream login. The remember calls take no keys, so these values
    // are set on first composition and are not refreshed if editing later changes.
    val typeState = remember { mutableStateOf(editing?.type ?: PlaylistType.XTREAM) }
    var type by typeState
    var name by remember { mutableStateOf(editing?.name ?: "") }
    val urlState = remember { mutableStateOf(editing?.m3uUrl ?: "") }
    var url by urlState
    // The EPG link is only prefilled when editing an M3U playlist.
    val epgUrlState = remember { mutableStateOf(editing?.takeIf { it.type == PlaylistType.M3U }?.epgUrl ?: "") }
    var epgUrl by epgUrlState
    val serverState = remember { mutableStateOf(editing?.xtreamServer ?: "") }
    var server by serverState
    val userState = remember { mutableStateOf(editing?.xtreamUsername ?: "") }
    var user by userState
    val passState = remember { mutableStateOf(editing?.xtreamPassword ?: "") }
    var pass by passState
    // Only controls whether the password field masks its text; it is never saved.
    val showPassState = remember { mutableStateOf(false) }
    var showPass by showPassState
    // With no saved playlists this form is the first screen shown, so it adds a welcome text and
    // hides the back button unless a playlist is being edited.
    val hasAny = state.allPlaylists.collectAsState().value.isNotEmpty()

    Column(Modifier.fillMaxSize()) {
        TopBar(if (editing != null) tr("Edit playlist") else tr("Add playlist"), state, canGoBack = hasAny || editing != null)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(32.dp)) {
            Column(Modifier.widthIn(max = 560.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (!hasAny) {
                Text(tr("Welcome to Mini TV Pro"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                Text(tr("Add the playlist or login from your TV provider. Mini TV Pro doesn't include any channels of its own."), color = textSecondary)
            }
            // The type tabs only appear when adding. When editing, the type stays that of the
            // saved playlist.
            if (editing == null) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TabChip(tr("Xtream Codes login"), type == PlaylistType.XTREAM) { type = PlaylistType.XTREAM }
                    TabChip(tr("M3U link"), type == PlaylistType.M3U) { type = PlaylistType.M3U }
                }
            }

            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text(tr("Playlist name")) })
            if (type == PlaylistType.M3U) {
                // Both links are trimmed on every keystroke, so pasted leading or trailing spaces
                // never reach the URL check or the save call.
                OutlinedTextField(url, { url = it.trim() }, Modifier.fillMaxWidth(), singleLine = true, label = { Text(tr("M3U link from your TV provider")) })
                OutlinedTextField(epgUrl, { epgUrl = it.trim() }, Modifier.fillMaxWidth(), singleLine = true, label = { Text(tr("XMLTV EPG link (optional)")) })
                Text(tr("Want to try it first? Use https://minitvpro.com/test.m3u"), color = textSecondary, style = MaterialTheme.typography.bodySmall)
            } else {
                // The server link is trimmed, but username and password are kept exactly as typed.
                OutlinedTextField(server, { server = it.trim() }, Modifier.fillMaxWidth(), singleLine = true, label = { Text(tr("Login link from your TV provider")) })
                OutlinedTextField(user, { user = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text(tr("Username")) })
                OutlinedTextField(
                    pass, { pass = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text(tr("Password")) },
                    trailingIcon = {
                        IconButton(onClick = TogglePasswordVisibility(showPassState)) { PasswordVisibilityIcon(showPassState)() }
                    },
                    visualTransformation = if (showPass) VisualTransformation.None else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                )
            }

            Spacer(Modifier.height(4.dp))
            val ready = if (type == PlaylistType.M3U) url.startsWith("http") else server.isNotBlank() && user.isNotBlank() && pass.isNotBlank()
            Button(onClick = {
                val n = name.ifBlank { if (type == PlaylistType.M3U) tr("My playlist") else tr("My TV") }
                val done = GoHomeAfterSave(state)
                if (editing != null) {
                    // An edit passes the original playlist, the resolved name and a new Playlist
                    // built from every field of both types, whichever type is shown.
                    state.work(tr("Saving and updating channels…"), done,
                        SaveEditedPlaylist(state, editing, n, typeState, urlState, epgUrlState, serverState, userState, passState))
                } else if (type == PlaylistType.M3U) {
                    // A new M3U playlist needs only the name, link and optional EPG link; the done
                    // callback returns to the previous screen via state.back().
                    state.work(tr("Loading your playlist…"), done, SaveM3uPlaylist(state, n, urlState, epgUrlState))
                } else {
                    // A new Xtream playlist is added from the trimmed server and the raw username
                    // and password, under its own progress message.
                    state.work(tr("Signing in and loading channels…"), done, SaveXtreamPlaylist(state, n, serverState, userState, passState))
                }
            }, enabled = ready) { Text(if (editing != null) tr("Save") else tr("Add playlist")) }

            // Shown under the button in every mode, whether adding or editing.
            Text(tr("Your playlists and logins are saved only on this PC."), color = textSecondary, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
