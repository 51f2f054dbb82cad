/*
 * Key function yielding a channel's lowercased name, so ordering ignores letter case.
 */
package com.custom.iptvplayer.data.local

import com.custom.iptvplayer.data.model.Channel

internal object ChannelNameKey : Function1<Channel, String> {
    override fun invoke(it: Channel): String = it.name.lowercase()
}
