/*
 * Returns programs overlapping the span from fromMillis to toMillis, sorted by start; one that
 * only touches either bound is excluded.
 */
package com.custom.iptvplayer.data.local

import com.custom.iptvplayer.data.model.EpgProgram

internal class ProgramsInWindow(
    val fromMillis: Long,
    val toMillis: Long,
) : (List<EpgProgram>) -> List<EpgProgram> {
    override fun invoke(all: List<EpgProgram>): List<EpgProgram> =
        all.filter { it.endTimeMillis > fromMillis && it.startTimeMillis < toMillis }
            .sortedBy { it.startTimeMillis }
}
