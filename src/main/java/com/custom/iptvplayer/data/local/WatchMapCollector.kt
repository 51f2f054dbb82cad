/*
 * Turns each upstream Long signal into a freshly computed value and forwards that value
 * downstream.
 */
package com.custom.iptvplayer.data.local

import kotlinx.coroutines.flow.FlowCollector

class WatchMapCollector<T>(
private val downstream: FlowCollector<T>,
private val database: AppDatabase,
private val compute: () -> T
) : FlowCollector<Long> {

    // Upstream values only signal a change; the result is recomputed under the database lock.
    override suspend fun emit(value: Long) {
        val result = synchronized(database.lock) { compute() }
        // Emission happens after the lock is released, so downstream work never runs while the
        // lock is held.
        downstream.emit(result)
    }
}
