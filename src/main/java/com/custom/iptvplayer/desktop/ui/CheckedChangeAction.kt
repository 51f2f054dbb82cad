/*
 * A checkbox callback that passes one category's new checked state on to setHidden.
 */
package com.custom.iptvplayer.desktop.ui

import androidx.compose.runtime.MutableState
import com.custom.iptvplayer.data.model.Category
import com.custom.iptvplayer.data.model.ContentType
import com.custom.iptvplayer.desktop.AppState
import kotlinx.coroutines.CoroutineScope

internal class CheckedChangeAction(
    private val cat: Category, private val pid: Long?, private val scope: CoroutineScope,
    private val state: AppState, private val typeState: MutableState<ContentType>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // A checked box means the category is shown, so true asks for hidden false and false asks
        // for hidden true.
        setHidden(pid, scope, state, typeState, listOf(cat.categoryId), !checked)
    }
}
