/*
 * Picks each EPG channel's earliest program starting at or after nowMillis; channels with none are
 * simply absent.
 */
package com.custom.iptvplayer.data.local

import com.custom.iptvplayer.data.model.EpgProgram

internal class NextProgramsPerChannel(val nowMillis: Long) : (List<EpgProgram>) -> List<EpgProgram> {
    override fun invoke(all: List<EpgProgram>): List<EpgProgram> =
        all.filter { it.startTimeMillis >= nowMillis }
            .groupBy { it.epgChannelId }
            .values.map { list -> list.minBy { it.startTimeMillis } }
}
