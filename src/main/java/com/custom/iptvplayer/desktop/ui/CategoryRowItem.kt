/*
 * Draws one row of a lazy category list with a checkbox, the category name and its item count. The
 * row finds its Category by index in items. It reads the hidden set and the counts map from
 * Compose State, so it recomposes when either changes. Both the row click and the checkbox hand
 * off to callbacks that call setHidden with the shared pid, scope, state and typeState.
 */
package com.custom.iptvplayer.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.custom.iptvplayer.data.model.Category
import com.custom.iptvplayer.data.model.ContentType
import com.custom.iptvplayer.desktop.AppState
import com.custom.iptvplayer.desktop.textSecondary
import com.custom.iptvplayer.util.tr
import kotlinx.coroutines.CoroutineScope

internal class CategoryRowItem(
    private val items: List<Category>,
    private val hidden: State<Set<String>>,
    private val pid: Long?,
    private val scope: CoroutineScope,
    private val state: AppState,
    private val typeState: MutableState<ContentType>,
    private val counts: State<Map<String, Int>>,
) {
    @Composable
    operator fun LazyItemScope.invoke(it: Int) {
        val cat = items[it]
        // Reading hidden.value here makes this row recompose whenever the hidden set changes.
        val isHidden = hidden.value.contains(cat.categoryId)
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = ToggleCategoryAction(
                        cat,
                        isHidden,
                        pid,
                        scope,
                        state,
                        typeState
                    )
                )
                .padding(horizontal = 8.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Checked means visible, and both this checkbox and the row click end in setHidden for
            // this one category.
            Checkbox(
                checked = !isHidden,
                onCheckedChange = CheckedChangeAction(
                    cat,
                    pid,
                    scope,
                    state,
                    typeState
                ),
            )
            // Weight 1f gives the name all the leftover width, which keeps the count at the right
            // edge, and hidden names are dimmed to white at 40% alpha.
            Text(
                cat.name,
                Modifier.weight(1f),
                color = if (isHidden) Color.White.copy(alpha = 0.4f)
                else MaterialTheme.colorScheme.onSurface,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // The count, and a "hidden" label on a hidden row
            val n = counts.value[cat.categoryId]
            // A missing count shows as 0. For example, n = 5 on a hidden row gives "5  ·  "
            // followed by the tr("hidden") text.
            val suffix = (n ?: 0).toString() + (if (isHidden) "  ·  ${tr("hidden")}" else "")
            Text(
                suffix, Modifier.padding(end = 12.dp),
                style = MaterialTheme.typography.labelMedium, color = textSecondary
            )
        }
    }
}
