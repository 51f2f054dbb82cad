/*
 * Composable leading icon for a language entry that shows a check mark only when the entry's code
 * is the current choice.
 */
package com.custom.iptvplayer.desktop

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class LanguageChoiceIcon(private val code: String) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        if (DesktopLanguage.choice == code) {
            Icon(Icons.Filled.Check, null)
        } else {
            // An empty 24 dp gap matches the default icon size, so unselected entries stay aligned
            // with the checked one.
            Spacer(Modifier.width(24.dp))
        }
    }
}
