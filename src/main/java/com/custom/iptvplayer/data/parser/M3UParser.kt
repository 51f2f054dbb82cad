/*
 * Reads an M3U / M3U8 channel list line by line: each #EXTINF line with its attributes and the
 * link that follows it becomes a channel, its group-title a category, and a guide link on the
 * #EXTM3U header (url-tvg or x-tvg-url) is passed back as epgUrl.
 */
package com.custom.iptvplayer.data.parser

import com.custom.iptvplayer.data.model.Category
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.ContentType

object M3UParser {
    class Result(val channels: List<Channel>, val categories: List<Category>, val epgUrl: String?)

    /**
     * Captures each key="value" pair; the value runs up to the next double quote, and keys are
     * lowercased and values trimmed by attrs.
     */
    private val attr = Regex("""([\w-]+)="([^"]*)"""")

    fun parse(playlistId: Long, lines: Sequence<String>): Result {
        val channels = ArrayList<Channel>()
        /**
         * Keyed by content type and group title together, so a group name used by both live and
         * movie links gives two categories; insertion order is kept and becomes each category's
         * order index.
         */
        val categories = LinkedHashMap<Pair<ContentType, String>, Category>()
        var epgUrl: String? = null
        var info: String? = null
        var group: String? = null
        for (raw in lines) {
            val line = raw.trim()
            when {
                line.startsWith("#EXTM3U") -> {
                    val a = attrs(line)
                    // url-tvg wins over x-tvg-url, and a later header without a non-blank link
                    // keeps the link already found.
                    epgUrl = (a["url-tvg"] ?: a["x-tvg-url"])?.takeIf { it.isNotBlank() } ?: epgUrl
                }
                // Clearing group here stops an #EXTGRP from the previous entry carrying over to
                // this one.
                line.startsWith("#EXTINF") -> { info = line; group = null }
                line.startsWith("#EXTGRP:") -> group = line.substringAfter(':').trim()
                line.isEmpty() || line.startsWith("#") -> Unit
                // A link with no pending #EXTINF is skipped, and clearing info means one #EXTINF
                // yields at most one channel.
                info != null -> {
                    // The number is the 1-based position among channels and serves as streamId and
                    // as the fallback channel number.
                    channels += channel(playlistId, info, group, line, channels.size + 1, categories)
                    info = null
                }
            }
        }
        return Result(channels, categories.values.toList(), epgUrl)
    }

    private fun attrs(line: String): Map<String, String> =
        attr.findAll(line).associate { it.groupValues[1].lowercase() to it.groupValues[2].trim() }

    private fun channel(
        playlistId: Long, info: String, extGroup: String?, url: String, number: Int,
        categories: MutableMap<Pair<ContentType, String>, Category>
    ): Channel {
        val a = attrs(info)
        // The display name follows the last comma outside the attribute quotes.
        val name = info.substring(info.lastIndexOf('"').coerceAtLeast(0)).substringAfter(',', "").trim()
            .ifEmpty { a["tvg-name"].orEmpty() }
        val type = when {
            "/movie/" in url -> ContentType.MOVIE
            "/series/" in url -> ContentType.SERIES
            else -> ContentType.LIVE
        }
        val group = (a["group-title"] ?: extGroup)?.takeIf { it.isNotBlank() }
        val categoryId = group ?: Category.UNCATEGORIZED_ID
        // Id and name are both the group title; channels without a group get UNCATEGORIZED_ID but
        // add no category row.
        if (group != null) categories.getOrPut(type to group) { Category(playlistId, group, group, categories.size, type) }
        return Channel(
            playlistId = playlistId,
            streamId = number.toString(),
            name = name,
            logoUrl = a["tvg-logo"]?.takeIf { it.isNotBlank() },
            streamUrl = url,
            categoryId = categoryId,
            epgChannelId = a["tvg-id"]?.takeIf { it.isNotBlank() },
            channelNumber = a["tvg-chno"]?.toIntOrNull() ?: number,
            contentType = type
        )
    }
}
