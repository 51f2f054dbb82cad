/*
 * Maps a channel to its content type and category id pair, usable as a grouping key.
 */
package com.custom.iptvplayer.data.repository

import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.ContentType

private object CategoryKeySelector : (Channel) -> Pair<ContentType, String> {
    override fun invoke(ch: Channel): Pair<ContentType, String> =
        ch.contentType to ch.categoryId
}
