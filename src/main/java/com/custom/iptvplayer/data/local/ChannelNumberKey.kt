/*
 * Key function that yields a channel's nullable number, for ordering channels.
 */
package com.custom.iptvplayer.data.local

import com.custom.iptvplayer.data.model.Channel

internal object ChannelNumberKey : Function1<Channel, Int?> {
    override fun invoke(it: Channel): Int? = it.channelNumber
}
