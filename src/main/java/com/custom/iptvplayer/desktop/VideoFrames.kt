/*
 * Turns frames that VLC decodes on its own threads into a Skia bitmap that Compose can draw. The
 * format callback sizes the shared buffers and gives the int array to the render callback. Each
 * displayed frame is packed into the byte array, then installed into the bitmap on the Swing event
 * thread, which also bumps a counter so readers redraw.
 */
package com.custom.iptvplayer.desktop

import androidx.compose.runtime.mutableLongStateOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.SwingUtilities
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo
import uk.co.caprica.vlcj.factory.MediaPlayerFactory
import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormat
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormatCallbackAdapter
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.RenderCallbackAdapter
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.format.RV32BufferFormat

/**
 * Bridges VLC's off-EDT callbacks into Compose state.
 *
 * VLC renders RV32 frames into a buffer and calls `onDisplay` on its own thread; the frame is
 * copied into a scratch byte buffer and installed into a Skia bitmap on the EDT. Only one frame
 * is in flight at a time: frames arriving while the EDT still holds the previous one are dropped.
 */
class VideoFrames(factory: MediaPlayerFactory, val player: EmbeddedMediaPlayer) {

    val frame = mutableLongStateOf(0L)  // bumps when a frame (re)builds; Canvas reads it to recompose
    /**
     * Volatile because getBufferFormat writes it on VLC's thread while onDisplay and the UI read
     * it.
     */
    @Volatile var width = 0
        private set
    @Volatile var height = 0
        private set

    // pixels+bytes are replaced on VLC's thread whenever the buffer format changes.
    private var pixels = IntArray(0)
    private var bytes = ByteArray(0)
    /**
     * Set before a frame is copied and cleared only after the event thread has installed it, so
     * the byte array is never overwritten during an install.
     */
    private val busy = AtomicBoolean(false)

    // current skia bitmap (owned; closed on width/height change or release)
    private var bitmap: Bitmap? = null

    // format callback fires on VLC's thread when the video size is known.
    private val formatCallback = object : BufferFormatCallbackAdapter() {
        override fun getBufferFormat(sourceWidth: Int, sourceHeight: Int): BufferFormat {
            width = sourceWidth; height = sourceHeight
            // One 32-bit value per pixel and four bytes per pixel; for 1920x1080 that is 2,073,600
            // ints and 8,294,400 bytes.
            pixels = IntArray(sourceWidth * sourceHeight)
            bytes = ByteArray(sourceWidth * sourceHeight * 4)
            renderCallback.setBuffer(pixels)                     // VLC draws straight into it
            return RV32BufferFormat(sourceWidth, sourceHeight)
        }
    }
    private val renderCallback = object : RenderCallbackAdapter() {
        override fun onDisplay(mediaPlayer: MediaPlayer, buffer: IntArray) {
            if (!busy.compareAndSet(false, true)) return      // previous frame still with the UI thread
            val w = width; val h = height
            val out = bytes
            // Skips a frame whose size outgrew the byte array, and clears the flag first, since
            // otherwise busy would stay true and every later frame would be dropped.
            if (out.size < w * h * 4) { busy.set(false); return }
            // The little-endian view writes each int's lowest byte first, which is the byte order
            // the BGRA_8888 info below reads.
            ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN)
                .asIntBuffer().put(buffer, 0, w * h)
            // the EDT installs the pixels, and only then may the next onDisplay reuse this buffer
            SwingUtilities.invokeLater {
                try {
                    val info = ImageInfo(w, h, ColorType.BGRA_8888, ColorAlphaType.OPAQUE)
                    // Reuses the bitmap while the size is unchanged, so a steady stream allocates
                    // nothing per frame.
                    val bmp = bitmap?.takeIf { it.width == w && it.height == h } ?: run {
                        // bigger/smaller stream: build a fresh bitmap, THEN close the old one
                        val nb = Bitmap(); nb.allocPixels(info)
                        bitmap?.close(); bitmap = nb
                        nb
                    }
                    // install straight from the shared scratch buffer
                    bmp.installPixels(info, out, w * 4)
                    bmp.notifyPixelsChanged()
                    // The new value changes Compose state that the Canvas reads, so the next draw
                    // shows this frame.
                    frame.longValue = frame.longValue + 1
                } finally {
                    // In finally so that a failing Skia call still frees the slot; without it,
                    // video would freeze on the last frame.
                    busy.set(false)
                }
            }
        }
    }

    init {
        // Routes VLC output through the two callbacks above instead of a native window.
        player.videoSurface().set(factory.videoSurfaces().newVideoSurface(formatCallback, renderCallback, true))
    }

    /**
     * Null until the first frame has been installed and again after release.
     */
    fun currentBitmap(): Bitmap? = bitmap

    fun release() {
        // Close the bitmap on the same EDT that draws it.
        SwingUtilities.invokeLater { bitmap?.close(); bitmap = null }
    }
}
