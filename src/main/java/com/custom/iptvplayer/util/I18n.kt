/*
 * The app's texts in the chosen language. English is built in: the English text is the key, and a
 * translation map loaded by DesktopLanguage replaces it; a text with no translation stays English.
 */
package com.custom.iptvplayer.util

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object I18n {
    /** A supported language: its code and its name in that language. */
    data class Language(val code: String, val native: String)

    val languages = listOf(Language("en", "English"), Language("ar", "العربية"))
    private val rtl = setOf("ar")

    /** Compose state, so every text read through tr recomposes when the language changes. */
    var code by mutableStateOf("en")
        private set
    private var texts by mutableStateOf<Map<String, String>>(emptyMap())

    /** The code when it is listed, else English. */
    fun supported(code: String): String = languages.firstOrNull { it.code == code }?.code ?: "en"

    fun use(code: String, translations: Map<String, String>) { texts = translations; this.code = code }

    fun isRtl(): Boolean = code in rtl

    internal fun text(key: String): String = texts[key] ?: key
}

/** The text in the current language. */
fun tr(text: String): String = I18n.text(text)

/** The text in the current language with {0}, {1}, ... replaced by the arguments. */
fun trf(text: String, vararg args: Any?): String =
    args.foldIndexed(tr(text)) { i, s, a -> s.replace("{$i}", a.toString()) }
