/*
 * Predicate for channels of one playlist and content type that database.visible also accepts; the
 * cheap id and type checks run first.
 */
package com.custom.iptvplayer.data.local

import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.ContentType

internal class VisibleChannelFilter(
    private val playlistId: Long,
    private val type: ContentType,
    private val database: AppDatabase
) : Function1<Channel, Boolean> {
    override fun invoke(it: Channel): Boolean = it.playlistId == playlistId && it.contentType == type && database.visible(it)
}
