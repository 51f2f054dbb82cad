/*
 * Wraps a java.net.URI parsed from trimmed text; if parsing fails, host and scheme read null, port
 * reads -1 and query lookups return null.
 */
package android.net

import java.net.URI
import java.net.URLDecoder

/**
 * Minimal stand-in for `android.net.Uri`.
 */
class Uri private constructor(private val uri: URI?) {
    val host: String? get() = uri?.host
    val scheme: String? get() = uri?.scheme
    val port: Int get() = uri?.port ?: -1

    fun getQueryParameter(name: String): String? {
        val query = uri?.rawQuery ?: return null
        // The first matching pair wins: for the query a=1&b&a=2, name a gives 1 and name b gives
        // an empty string.
        return query.split('&').firstNotNullOfOrNull { pair ->
            val key = pair.substringBefore('=')
            if (URLDecoder.decode(key, "UTF-8") == name) {
                URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
            } else null
        }
    }

    companion object {
        @JvmStatic
        fun parse(s: String): Uri = Uri(
            runCatching { URI(s.trim()) }.getOrNull()
        )
    }
}
