/*
 * Appends every JsonObject it is invoked with to the caller-supplied list, in call order.
 */
package com.custom.iptvplayer.data.repository

import com.google.gson.JsonObject

private class JsonObjectCollector(private val collected: MutableList<JsonObject>) : (JsonObject) -> Unit {
    override fun invoke(it: JsonObject) {
        collected.add(it)
    }
}
