/*
 * For each collector, maps the database EPG list again on every upstream signal through
 * WatchEpgMapCollector.
 */
package com.custom.iptvplayer.data.local

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WatchEpgMapFlow(
private val upstream: Flow<Long>,
private val compute: (List<*>) -> Any?,
private val database: AppDatabase
) : Flow<Any?> {

    override suspend fun collect(collector: FlowCollector<Any?>) {
        // The Long values are ignored, and only their arrival starts a new mapping.
        upstream.collect(
            WatchEpgMapCollector(
                collector,
                compute,
                database
            )
        )
    }
}
