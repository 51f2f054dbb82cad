/*
 * Returns at most limit programs of channelId, earliest start first, whose end is not before
 * fromMillis, so a program still running at fromMillis is included.
 */
package com.custom.iptvplayer.data.local

import com.custom.iptvplayer.data.model.EpgProgram

internal class UpcomingPrograms(
    val limit: Int,
    val channelId: String,
    val fromMillis: Long,
) : (List<EpgProgram>) -> List<EpgProgram> {
    override fun invoke(all: List<EpgProgram>): List<EpgProgram> =
        all.asSequence()
            .filter { it.epgChannelId == channelId && it.endTimeMillis >= fromMillis }
            .sortedBy { it.startTimeMillis }
            .take(limit)
            .toList()
}
