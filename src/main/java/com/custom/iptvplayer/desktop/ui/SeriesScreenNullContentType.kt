/*
 * Content-type function that ignores its item and always returns null.
 */
package com.custom.iptvplayer.desktop.ui

private class SeriesScreenNullContentType {
    operator fun invoke(item: Any?) = null
}
