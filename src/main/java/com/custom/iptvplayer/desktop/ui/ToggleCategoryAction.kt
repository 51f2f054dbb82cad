/*
 * A click callback that flips one category's hidden flag by calling setHidden with only that
 * category's id.
 */
package com.custom.iptvplayer.desktop.ui

import androidx.compose.runtime.MutableState
import com.custom.iptvplayer.data.model.Category
import com.custom.iptvplayer.data.model.ContentType
import com.custom.iptvplayer.desktop.AppState
import kotlinx.coroutines.CoroutineScope

internal class ToggleCategoryAction(
    private val cat: Category, private val isHidden: Boolean, private val pid: Long?,
    private val scope: CoroutineScope, private val state: AppState,
    private val typeState: MutableState<ContentType>
) : () -> Unit {
    override fun invoke() {
        // isHidden is captured when the row is composed, so its negation is the new hidden state
        // this click asks for.
        setHidden(pid, scope, state, typeState, listOf(cat.categoryId), !isHidden)
    }
}
