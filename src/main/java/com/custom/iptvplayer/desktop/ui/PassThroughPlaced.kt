/*
 * Suspending identity function that returns its Boolean argument unchanged.
 */
package com.custom.iptvplayer.desktop.ui

internal suspend fun passThroughPlaced(value: Boolean): Boolean = value
