/*
 * A content-type function that ignores its argument and always returns null.
 */
package com.custom.iptvplayer.desktop.ui

/** Default content type for search result cells: none. */
object SearchResultsNoContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
