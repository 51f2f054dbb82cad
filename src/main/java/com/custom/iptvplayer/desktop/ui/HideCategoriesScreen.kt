/*
 * Lists every category of one content type in the active playlist and lets the user hide or
 * re-show them, one at a time or in bulk over the filtered list. Three flows from state.channels
 * (categories, hidden ids, per-category counts) are keyed on the playlist id and the chosen type,
 * so changing either rebuilds and re-collects them. The typed filter narrows categories into
 * `shown`, which drives both the rows and the bulk buttons. Every write goes through the local
 * setHidden helper, which persists in a coroutine and then may reset state.category.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.custom.iptvplayer.data.model.ContentType
import com.custom.iptvplayer.desktop.AppState
import com.custom.iptvplayer.desktop.Cat
import com.custom.iptvplayer.desktop.surfaceDark
import com.custom.iptvplayer.desktop.textSecondary
import com.custom.iptvplayer.util.tr
import com.custom.iptvplayer.util.trf
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

@Composable
fun HideCategoriesScreen(state: AppState) {
    // A null playlist makes every flow below emit an empty result instead of querying.
    val active by state.active.collectAsState()
    // The type starts from the tab the user came from but stays local, so switching it here never
    // changes state.tab. With no remember keys, tab changes made elsewhere don't reset it while
    // this screen stays composed.
    val typeState = remember { mutableStateOf(state.tab.value) }
    var type by typeState
    val filterState = remember { mutableStateOf("") }
    var filter by filterState
    val scope = rememberCoroutineScope()
    val pid = active?.id
    // Keying on (pid, type) builds a new flow only when the playlist or type changes. Without the
    // keys, each recomposition would create a fresh flow and restart collection. Until the first
    // emission the list is empty, so "No categories here." can flash briefly.
    val categories by remember(pid, type) {
        if (pid == null) flowOf(emptyList()) else state.channels.observeAllCategories(pid, type)
    }.collectAsState(initial = emptyList())
    // Converting to a Set keeps the many `in hidden` checks, per row and per button, cheap.
    val hiddenState = remember(pid, type) {
        if (pid == null) flowOf(emptySet()) else flow { state.channels.observeHidden(pid, type).collect(HiddenCategoryIdsCollector(this)) }
    }.collectAsState(initial = emptySet())
    val hidden by hiddenState
    // Maps categoryId to channel count. An id missing from the map is shown as 0 in its row.
    val countsState = remember(pid, type) {
        if (pid == null) flowOf(emptyMap()) else flow { state.channels.observeAllCategoryCounts(pid, type).collect(HiddenCategoryCountsCollector(this)) }
    }.collectAsState(initial = emptyMap())
    val counts by countsState

    // Filter as you type, then bulk-hide/show just what's on screen.
    val needle = filter.trim()
    // Matching is a case-insensitive substring test on the trimmed filter, so " fr " matches both
    // "FR News" and "Africa". It is recomputed only when categories or needle change. With an
    // empty needle, shown is the categories list itself.
    val shown = remember(categories, needle) {
        if (needle.isEmpty()) categories
        else categories.filter { it.name.contains(needle, ignoreCase = true) }
    }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().background(surfaceDark).padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = { state.back() }) { Icon(Icons.Default.ArrowBack, null) }
            Column {
                Text(tr("Hide categories"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                // The subtitle names the playlist being edited; it is omitted when there is none.
                if (active != null) Text(active!!.name, color = textSecondary, style = MaterialTheme.typography.labelMedium)
            }
        }

        Column(
            Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 12.dp).widthIn(max = 900.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                tr("Untick the categories you don't want, for example languages you don't speak. " +
                    "They disappear from the lists, search and the TV guide. Nothing is deleted, so you can tick them again any time."),
                color = textSecondary, style = MaterialTheme.typography.bodyMedium,
            )

            // Content type: hiding is per type, so you pick which one you're clearing.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Only these three types can be chosen. Each pairs a ContentType with its
                // translated label.
                val types = listOf(
                    ContentType.LIVE to tr("Live TV"),
                    ContentType.MOVIE to tr("Movies"),
                    ContentType.SERIES to tr("Series"),
                )
                for ((t, label) in types) {
                    // Picking a chip changes type, which rekeys the three flows and reloads the
                    // list. The filter text is kept.
                    TabChip(label, type == t) { type = t }
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = filter, onValueChange = { filter = it }, singleLine = true,
                    placeholder = { Text(tr("Filter")) },
                    leadingIcon = { Icon(Icons.Default.Search, null) },
                    trailingIcon = {
                        if (filter.isNotEmpty())
                            IconButton(onClick = ClearFilterAction(filterState)) { Icon(Icons.Default.Close, tr("Clear")) }
                    },
                    modifier = Modifier.width(360.dp),
                )

                // Bulk action over what's visible: hide all matches, or undo
                // hiding them (only enabled when some are already hidden).
                OutlinedButton(
                    enabled = needle.isNotEmpty() && shown.any { it.categoryId !in hidden },
                    onClick = { setHidden(pid, scope, state, typeState, shown.map { it.categoryId }, true) },
                ) { Text(trf("Hide these ({0})", shown.size)) }
                // The hide button above needs a non-empty filter, but this one does not. With no
                // filter it acts on the whole list, hence "Show all". For example, with 3 of 40
                // hidden and no filter, it passes all 40 ids with hide=false.
                val anyShownHidden = shown.any { it.categoryId in hidden }
                TextButton(
                    enabled = anyShownHidden,
                    onClick = { setHidden(pid, scope, state, typeState, shown.map { it.categoryId }, false) },
                ) { Text(if (needle.isEmpty()) tr("Show all") else tr("Show these")) }

                // The weighted spacer pushes the counter to the right edge of the row.
                Spacer(Modifier.weight(1f))
                // This counts hidden categories across the whole type, not just the filtered
                // matches.
                Text(
                    trf("{0} of {1} hidden", hidden.size, categories.size),
                    color = textSecondary, style = MaterialTheme.typography.labelLarge,
                )
            }

            when {
                // Only the first matching message shows. The list below still renders, simply
                // empty.
                active == null -> Text(tr("Add a playlist first."), color = textSecondary)
                categories.isEmpty() -> Text(tr("No categories here."), color = textSecondary)
                shown.isEmpty() -> Text(trf("No categories match \"{0}\".", needle), color = textSecondary)
            }

            LazyColumn(
                Modifier.fillMaxSize().clip(RoundedCornerShape(12.dp)).background(surfaceDark),
                contentPadding = PaddingValues(vertical = 6.dp),
            ) {
                // Keying by categoryId keeps row identity stable as the filter changes. LazyColumn
                // requires these ids to be unique within shown.
                // Clicking anywhere on the row toggles it, the same as the checkbox.
                items(shown.size, key = { shown[it].categoryId }) {
                    with(CategoryRowItem(shown, hiddenState, pid, scope, state, typeState, countsState)) { invoke(it) }
                }
            }
        }
    }
}

// Hide or re-show a set of categories, and if that hides the one currently on
// screen, drop back to "All". Used by both the per-row checkbox and the bulk buttons.
internal fun setHidden(
    pid: Long?, scope: CoroutineScope, state: AppState, typeState: MutableState<ContentType>,
    ids: Collection<String>, hide: Boolean,
) {
    val type = typeState.value
    // With no active playlist there is nowhere to store the change, so the call is dropped
    // silently.
    if (pid == null) return
    scope.launch {
        state.channels.setHidden(pid, type, ids, hide)
        // This runs only after the write finishes, in the same coroutine. The selection is
        // reset only when the main view is on this same type and its current category is among
        // the ids just hidden. Re-showing never touches the selection.
        if (hide && state.tab.value == type && state.category.value in ids) {
            state.category.value = Cat.ALL
        }
    }
}
