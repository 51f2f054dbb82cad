/*
 * Returns null for every item, so all items share one content type.
 */
package com.custom.iptvplayer.desktop.ui

private object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
