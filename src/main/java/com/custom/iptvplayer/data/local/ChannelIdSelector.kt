/*
 * Function object that maps a channel to its numeric id field.
 */
package com.custom.iptvplayer.data.local

import com.custom.iptvplayer.data.model.Channel

object ChannelIdSelector : (Channel) -> Long {

    override fun invoke(channel: Channel) = channel.id
}
