/*
 * Adapts a per-episode content-type function into a lookup by index over the same episode list.
 */
package com.custom.iptvplayer.desktop.ui

import com.custom.iptvplayer.data.model.Episode

private class SeriesScreenItemContentType(
    private val contentType: (Episode) -> Any?,
    private val items: List<Episode>,
) {
    operator fun invoke(index: Int): Any? = contentType(items[index])
}
