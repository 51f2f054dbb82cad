/*
 * Reusable key selector that identifies a Channel by its id.
 */
package com.custom.iptvplayer.desktop.ui

import com.custom.iptvplayer.data.model.Channel

internal object ChannelKey : Function1<Channel, Any> {
    override fun invoke(it: Channel): Any = it.id
}
