/*
 * Converts each emitted list of hidden categories into the set of their category ids and forwards
 * it downstream.
 */
package com.custom.iptvplayer.desktop.ui

import com.custom.iptvplayer.data.model.HiddenCategory
import kotlinx.coroutines.flow.FlowCollector

internal class HiddenCategoryIdsCollector(
    private val downstream: FlowCollector<Set<String>>,
) : FlowCollector<List<HiddenCategory>> {
    override suspend fun emit(value: List<HiddenCategory>) {
        // Repeated ids collapse into one entry, and an empty list still emits an empty set.
        downstream.emit(value.map { it.categoryId }.toSet())
    }
}
