/*
 * Fetches channel logos and posters from their http links and keeps the decoded images in memory,
 * so a list scrolled back shows them at once. A failed fetch gives null and is tried again next time.
 */
package com.custom.iptvplayer.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.custom.iptvplayer.data.remote.NetworkModule
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.jetbrains.skia.Image

object Images {
    /** The 300 images used most recently. */
    private val cache: MutableMap<String, ImageBitmap> = Collections.synchronizedMap(
        object : LinkedHashMap<String, ImageBitmap>(64, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>?) = size > 300
        })

    fun cached(url: String): ImageBitmap? = cache[url]

    suspend fun load(url: String): ImageBitmap? = withContext(Dispatchers.IO) {
        runCatching {
            NetworkModule.okHttpClient.newCall(Request.Builder().url(url).build()).execute().use { r ->
                if (!r.isSuccessful) return@use null
                Image.makeFromEncoded(r.body!!.bytes()).toComposeImageBitmap()
            }
        }.getOrNull()?.also { cache[url] = it }
    }
}
