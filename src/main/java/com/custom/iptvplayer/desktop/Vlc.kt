/*
 * Builds one libvlc-backed MediaPlayerFactory the first time factory is read, and keeps it for the
 * rest of the run. A bundled libvlc folder is tried first by adding it to JNA's search paths.
 * Without one, vlcj native discovery must find an installed VLC. Any failure on either path leaves
 * factory null and stores a user-facing message in problem.
 */
package com.custom.iptvplayer.desktop

import com.custom.iptvplayer.util.trf
import com.sun.jna.NativeLibrary
import java.io.File
import uk.co.caprica.vlcj.factory.MediaPlayerFactory
import uk.co.caprica.vlcj.factory.discovery.NativeDiscovery

/**
 * Lazily creates the shared libvlc player factory, preferring a bundled libvlc
 * and falling back to native discovery of an installed VLC.
 */
object Vlc {
    /** Why the player couldn't start (user-facing text), or null. */
    var problem: String? = null
        private set

    /**
     * Read problem only after reading factory, because create() sets it during that first access.
     * The lazy delegate caches a null result, so a failed start is never retried.
     */
    val factory: MediaPlayerFactory? by lazy { create() }

    // Where our bundled libvlc lives (installed app: the compose resources dir).
    private val bundledDir: File? get() {
        val dirs = listOfNotNull(
            System.getProperty("compose.application.resources.dir")?.let { File(it, "vlc") },
            File(System.getProperty("user.dir"), "vlc"),
        )
        // The candidates are checked in order, so the resources dir wins over the working
        // directory, and a folder without libvlc.dll is skipped.
        return dirs.firstOrNull { File(it, "libvlc.dll").exists() }
    }

    private fun create(): MediaPlayerFactory? = runCatching {
        val opts = arrayOf(
            "--no-video-title-show", "--quiet",
            "--network-caching=1000",
            "--no-stats", "--no-snapshot-preview",
            // Let VLC reconnect on its own after an HTTP drop.
            "--http-reconnect",
        )
        val dir = bundledDir
        if (dir != null) {
            NativeLibrary.addSearchPath("libvlc", dir.absolutePath)
            NativeLibrary.addSearchPath("libvlccore", dir.absolutePath)
            // A null discovery skips vlcj's own search, so the search paths just added decide
            // which libvlc loads.
            MediaPlayerFactory(null as NativeDiscovery?, *opts)
        } else {
            // A failed discovery throws IllegalStateException, which runCatching turns into the
            // problem text below.
            check(NativeDiscovery().discover()) { "VLC not found" }
            MediaPlayerFactory(*opts)
        }
    }.onFailure {
        problem = trf(
            "The video player couldn't start. Install VLC media player (free, from videolan.org), then reopen Mini TV Pro.\n({0})",
            it.message ?: it.javaClass.simpleName,
        )
    }.getOrNull()
}
