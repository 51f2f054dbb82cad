/*
 * Predicate true for channels whose id is in the given set, checked by hashed lookup.
 */
package com.custom.iptvplayer.data.local

import com.custom.iptvplayer.data.model.Channel

internal class ChannelIdFilter(private val replaceIds: HashSet<Long>) : Function1<Channel, Boolean> {
    override fun invoke(it: Channel): Boolean = replaceIds.contains(it.id)
}
