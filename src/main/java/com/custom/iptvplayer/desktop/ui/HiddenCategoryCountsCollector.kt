/*
 * Converts each emitted list of category counts into a map from category id to total and forwards
 * it downstream.
 */
package com.custom.iptvplayer.desktop.ui

import com.custom.iptvplayer.data.local.dao.CategoryCount
import kotlinx.coroutines.flow.FlowCollector

internal class HiddenCategoryCountsCollector(
    private val downstream: FlowCollector<Map<String, Int>>,
) : FlowCollector<List<CategoryCount>> {
    override suspend fun emit(value: List<CategoryCount>) {
        // If an id appears twice, associate keeps the later entry's total.
        downstream.emit(value.associate { it.categoryId to it.total })
    }
}
