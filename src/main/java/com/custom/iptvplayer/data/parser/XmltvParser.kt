/*
 * Reads an XMLTV guide with the pull parser and returns its programmes: channel id, title,
 * description, and start and end in epoch milliseconds.
 */
package com.custom.iptvplayer.data.parser

import android.util.Xml
import com.custom.iptvplayer.data.model.EpgProgram
import java.io.InputStream
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.xmlpull.v1.XmlPullParser

object XmltvParser {
    private val stamp = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")

    fun parse(input: InputStream): List<EpgProgram> {
        val parser = Xml.newPullParser()
        // A null encoding lets the parser detect the encoding from the stream itself.
        parser.setInput(input, null)
        val out = ArrayList<EpgProgram>()
        var channel: String? = null
        var start = 0L
        var stop = 0L
        var title: String? = null
        var desc: String? = null
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            // Title and desc count only inside a programme, and only the first of each is kept
            // when a programme lists several.
            if (event == XmlPullParser.START_TAG) when (parser.name) {
                "programme" -> {
                    channel = parser.getAttributeValue(null, "channel")
                    start = parseTime(parser.getAttributeValue(null, "start"))
                    stop = parseTime(parser.getAttributeValue(null, "stop"))
                    title = null; desc = null
                }
                "title" -> if (channel != null && title == null) title = parser.nextText().trim()
                "desc" -> if (channel != null && desc == null) desc = parser.nextText().trim()
            } else if (event == XmlPullParser.END_TAG && parser.name == "programme") {
                val id = channel
                // A programme is dropped when its channel is missing or blank, a time was
                // unreadable (0), or stop is not after start.
                if (!id.isNullOrBlank() && start > 0 && stop > start) {
                    out += EpgProgram(epgChannelId = id, title = title ?: "", description = desc,
                        startTimeMillis = start, endTimeMillis = stop)
                }
                // Clearing channel makes title and desc tags outside any programme be ignored.
                channel = null
            }
            event = parser.next()
        }
        return out
    }

    /**
     * "20240101203000 +0100" is 19:30 UTC; a stamp without an offset is UTC. Unreadable gives 0.
     */
    fun parseTime(value: String?): Long = runCatching {
        // A null value throws here and, through runCatching, yields 0.
        val v = value!!.trim()
        val local = LocalDateTime.parse(v.take(14), stamp)
        val off = v.drop(14).trim()
        // The first three offset characters are the sign and hours and the next two are the
        // minutes, so "+0100" becomes "+01:00".
        val offset = if (off.isEmpty()) ZoneOffset.UTC else ZoneOffset.of(off.take(3) + ":" + off.drop(3).take(2))
        local.toInstant(offset).toEpochMilli()
    }.getOrDefault(0L)
}
