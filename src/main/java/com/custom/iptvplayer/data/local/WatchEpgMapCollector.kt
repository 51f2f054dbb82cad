/*
 * Reacts to each upstream Long signal by reading the EPG list and emitting its mapped form
 * downstream.
 */
package com.custom.iptvplayer.data.local

import kotlinx.coroutines.flow.FlowCollector

class WatchEpgMapCollector<T>(
private val downstream: FlowCollector<T>,
private val compute: (List<*>) -> T,
private val database: AppDatabase
) : FlowCollector<Long> {

    // The EPG list is read under the database lock; the mapping runs outside of it.
    override suspend fun emit(value: Long) {
        val list = synchronized(database.lock) { database.epg }
        // Mapping outside the lock keeps the lock held only for the read itself.
        downstream.emit(compute(list))
    }
}
