/*
 * Predicate true for channels whose playlist id equals the one captured at construction.
 */
package com.custom.iptvplayer.data.local

import com.custom.iptvplayer.data.model.Channel

internal class ChannelPlaylistFilter(private val playlistId: Long) : Function1<Channel, Boolean> {
    override fun invoke(it: Channel): Boolean = it.playlistId == playlistId
}
