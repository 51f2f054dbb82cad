/*
 * Holds the language choice as Compose state, saves it in the data directory, and loads the
 * matching JSON translations into I18n. init restores the saved code and falls back to SYSTEM when
 * the file is missing, unreadable or blank; set stores a new code. Both end in apply, so I18n
 * follows every change of choice.
 */
package com.custom.iptvplayer.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.custom.iptvplayer.data.local.AppDatabase
import com.custom.iptvplayer.util.I18n
import com.custom.iptvplayer.util.tr
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.Locale

/**
 * App language. The choice is stored in language.txt in the data directory; "system" follows the
 * default locale. English uses an empty translation map.
 */
object DesktopLanguage {
    const val SYSTEM = "system"

    var choice by mutableStateOf(SYSTEM)
        private set

    private fun file(): File = File(AppDatabase.dataDir(), "language.txt")

    fun init() {
        choice = runCatching { file().readText().trim() }.getOrNull()?.takeIf { it.isNotBlank() } ?: SYSTEM
        apply()
    }

    /**
     * A failed write is ignored, so the new choice still takes effect but may not survive a
     * restart.
     */
    fun set(code: String) { choice = code; runCatching { file().writeText(code) }; apply() }

    private fun resolve(): String = I18n.supported(if (choice == SYSTEM) Locale.getDefault().language else choice)

    private fun apply() {
        val code = resolve()
        I18n.use(code, if (code == "en") emptyMap() else load(code))
    }

    /**
     * A missing resource makes the !! throw, which is caught like bad JSON, so any failure yields
     * an empty map.
     */
    private fun load(code: String): Map<String, String> = runCatching {
        javaClass.getResourceAsStream("/i18n/$code.json")!!.reader().use {
            Gson().fromJson<Map<String, String>>(it, object : TypeToken<Map<String, String>>() {}.type)
        }
    }.getOrDefault(emptyMap())

    /**
     * A code not found in I18n.languages is shown as the raw code.
     */
    fun label(code: String): String = if (code == SYSTEM) tr("Same as Windows")
        else I18n.languages.firstOrNull { it.code == code }?.native ?: code
}
