/*
 * Wraps a Long signal flow so each signal yields a recomputed value, built by WatchMapCollector.
 */
package com.custom.iptvplayer.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WatchMapFlow(
private val upstream: Flow<Long>,
private val database: AppDatabase,
private val compute: () -> Any?
) : Flow<Any?> {

    override suspend fun collect(collector: FlowCollector<Any?>) {
        // Each collect subscribes to upstream anew with its own collector, and nothing is shared
        // between collectors.
        upstream.collect(
            WatchMapCollector(
                collector,
                database,
                compute
            )
        )
    }
}
