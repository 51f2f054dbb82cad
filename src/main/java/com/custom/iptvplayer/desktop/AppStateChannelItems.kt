/*
 * Turns a positional selection list into a live list of channels by picking one repository source
 * per selection: nothing, a name search, favorites, watch history, every channel of the type, or
 * one category.
 * Each new selection replaces the previous source.
 */
package com.custom.iptvplayer.desktop

import com.custom.iptvplayer.data.model.Category
import com.custom.iptvplayer.data.model.Channel
import com.custom.iptvplayer.data.model.ContentType
import com.custom.iptvplayer.data.model.Playlist
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf

/**
 * Channels of the current playlist for the selected content type and category.
 * [selection] holds playlist, content type, category id and query, in that order.
 */
@OptIn(ExperimentalCoroutinesApi::class)
internal fun AppState.channelItems(selection: Flow<List<Any?>>): Flow<List<Channel>> {
    // flatMapLatest cancels the previous inner flow whenever a new selection arrives, so a slow
    // earlier query can never emit after a newer one.
    return selection.flatMapLatest { list ->
        val p = list[0] as Playlist?
        val t = list[1] as ContentType
        // The casts depend on exactly this position order. A list shorter than four elements, or
        // one holding other types, throws instead of emitting.
        val c = list[2] as String
        val q = (list[3] as String).trim()
        // Category ids starting with NUL are pseudo categories (favorites, recent, all).
        when {
            // With no playlist this emits one empty list rather than staying silent, so the list
            // on screen clears.
            p == null -> flowOf(emptyList())
            // A non-blank query takes priority over the category.
            q.isNotEmpty() -> channels.search(p.id, q, t)
            c == Cat.FAVORITES -> channels.observeFavorites(p.id, t)
            // History entries are looked up one by one. Entries whose channel lookup returns null
            // are dropped, and the rest are filtered to the selected content type.
            c == Cat.RECENT -> HistoryChannelFlow(history.observe(p.id), t, this@channelItems)
            c == "\u0000uncat" -> channels.observeChannelsInCategory(p.id, Category.UNCATEGORIZED_ID, t)
            c == Cat.ALL -> channels.observeChannels(p.id, t)
            else -> channels.observeChannelsInCategory(p.id, c, t)
        }
    }
}
