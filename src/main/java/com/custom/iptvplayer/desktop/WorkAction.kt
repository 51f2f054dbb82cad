/*
 * A private no-op action: invoking it does nothing and returns Unit.
 */
package com.custom.iptvplayer.desktop

private object WorkAction : () -> Unit { override fun invoke() = Unit }
