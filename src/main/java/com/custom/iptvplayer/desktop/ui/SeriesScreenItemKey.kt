/*
 * Adapts a per-episode key function into a key lookup by index over a fixed episode list.
 */
package com.custom.iptvplayer.desktop.ui

import com.custom.iptvplayer.data.model.Episode

private class SeriesScreenItemKey(
    private val key: (Episode) -> Any,
    private val items: List<Episode>,
) {
    operator fun invoke(index: Int): Any = key(items[index])
}
