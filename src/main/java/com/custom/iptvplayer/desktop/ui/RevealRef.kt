/*
 * The reveal callback defaults to a no-op, so events that fire before it is assigned reveal
 * nothing.
 */
package com.custom.iptvplayer.desktop.ui

/** Mutable holder for the reveal callback; [PlayerListener] reads the current value each time it fires. */
internal class RevealRef {
    var value: (Boolean) -> Unit = {}
    /** When the video was last revealed (0 = not since the stream started). */
    var lastReveal = 0L
}
