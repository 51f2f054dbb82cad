/*
 * Returns the id of the given playlist, typed as Any.
 */
package com.custom.iptvplayer.desktop.ui

import com.custom.iptvplayer.data.model.Playlist

internal object PlaylistIdSelector : (Playlist) -> Any {
    override fun invoke(p: Playlist): Any = p.id
}
