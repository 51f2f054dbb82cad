/*
 * Wraps a channel sequence as a Grouping keyed by category id, ready for per-category eachCount,
 * fold or reduce.
 */
package com.custom.iptvplayer.data.local

import com.custom.iptvplayer.data.model.Channel
import kotlin.collections.Grouping
import kotlin.sequences.Sequence

class ChannelCategoryGrouping(private val source: Sequence<Channel>) : Grouping<Channel, String> {
    override fun sourceIterator(): Iterator<Channel> = source.iterator()
    override fun keyOf(element: Channel): String = element.categoryId
}
