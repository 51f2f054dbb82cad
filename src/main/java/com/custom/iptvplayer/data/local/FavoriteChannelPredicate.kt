/*
 * Function object that reports whether a channel is marked favorite, for filtering.
 */
package com.custom.iptvplayer.data.local

import com.custom.iptvplayer.data.model.Channel

object FavoriteChannelPredicate : (Channel) -> Boolean {

    override fun invoke(channel: Channel) = channel.isFavorite
}
