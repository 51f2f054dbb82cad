/*
 * Draws the latest decoded frame onto a black canvas. The frame is scaled to fit, keeping its
 * aspect ratio, and centred, so unused space shows as black bars.
 */
package com.custom.iptvplayer.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asComposeImageBitmap
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

@Composable
fun VideoView(frames: VideoFrames, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        frames.frame.longValue            // dependency: recompose on each new frame
        drawRect(Color.Black)
        // Before the first frame, or after release, only the black background is drawn.
        val bmp = frames.currentBitmap() ?: return@Canvas
        val w = bmp.width.toFloat(); val h = bmp.height.toFloat()
        if (w <= 0f || h <= 0f) return@Canvas
        // For a 1920x1080 frame in an 800x600 canvas, the scale is min(0.417, 0.556) = 0.417. That
        // gives an 800x450 image drawn at offset (0, 75).
        val scale = minOf(size.width / w, size.height / h)            // fit + letterbox
        val dw = (w * scale).toInt(); val dh = (h * scale).toInt()
        drawImage(
            bmp.asComposeImageBitmap(),
            srcOffset = IntOffset.Zero,
            srcSize = IntSize(bmp.width, bmp.height),
            dstOffset = IntOffset(((size.width - dw) / 2).toInt(), ((size.height - dh) / 2).toInt()),
            dstSize = IntSize(dw, dh),
            filterQuality = FilterQuality.Medium
        )
    }
}
