/*
 * Extracts an episode's season as a comparable key for ordering.
 */
package com.custom.iptvplayer.data.repository

import com.custom.iptvplayer.data.model.Episode

private object SeasonSelector : (Episode) -> Comparable<*> {
    override fun invoke(ep: Episode): Comparable<*> = ep.season
}
