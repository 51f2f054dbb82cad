/*
 * The top bar's language button: a menu of "Same as Windows" and the supported languages, each
 * with a check mark on the current choice.
 */
package com.custom.iptvplayer.desktop

import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Box
import com.custom.iptvplayer.util.I18n

@Composable
fun LanguageButton() {
    val open = remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { open.value = true }) { Text(DesktopLanguage.label(DesktopLanguage.choice)) }
        DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
            (listOf(DesktopLanguage.SYSTEM) + I18n.languages.map { it.code }).forEach { code ->
                DropdownMenuItem(
                    text = { Text(DesktopLanguage.label(code)) },
                    onClick = LanguageSelectAction(code, open),
                    leadingIcon = { LanguageChoiceIcon(code)() },
                )
            }
        }
    }
}
