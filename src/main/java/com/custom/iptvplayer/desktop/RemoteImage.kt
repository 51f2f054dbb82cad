/*
 * Shows an image fetched from an address that starts with "http", and shows the placeholder until
 * one is available. The bitmap is seeded from Images.cached, and Images.load runs only when that
 * gives nothing. Loading restarts whenever the cleaned address changes.
 */
package com.custom.iptvplayer.desktop

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale

/**
 * Poster/logo image that loads over the network on the desktop ([Images]).
 * Renders [placeholder] until the bitmap arrives.
 */
@Composable
fun RemoteImage(
    url: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    placeholder: @Composable () -> Unit = {},
) {
    // A null address, or one not starting with "http" after trimming, becomes null, so only the
    // placeholder is shown and nothing is fetched.
    val clean = url?.trim()?.takeIf { it.startsWith("http") }
    // Seed from the cache synchronously (no flash when already loaded); only fetch on a miss.
    val bitmap by produceState<ImageBitmap?>(initialValue = clean?.let { Images.cached(it) }, clean) {
        // Keying produceState on clean restarts this block for a new address, which drops the old
        // address's bitmap and seeds from the cache again. The null check skips loading when the
        // cache already seeded a bitmap.
        value = clean?.let { Images.cached(it) }
        if (clean != null && value == null) value = Images.load(clean)
    }
    // Copying the delegated state to a local lets the null check smart-cast it.
    val b = bitmap
    if (b != null) {
        Image(
            bitmap = b,
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = contentScale,
        )
    } else {
        // The placeholder also stays if Images.load yields null.
        placeholder()
    }
}
