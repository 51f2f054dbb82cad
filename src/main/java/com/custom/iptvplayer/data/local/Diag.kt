/*
 * Appends timestamped lines to log.txt in the given directory. The object lock orders the writes
 * and guards the shared SimpleDateFormat, and any I/O error is dropped.
 */
package com.custom.iptvplayer.data.local

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Minimal diagnostic log, appended to a small local file. Failures are ignored.
 */
object Diag {
    private val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

    @Synchronized
    fun log(dir: File, msg: String) {
        runCatching {
            val f = File(dir, "log.txt")
            if (f.length() > 500_000L) f.writeText("") // start over once past ~500 KB
            f.appendText("${fmt.format(Date())}  $msg\n")
        }
    }
}
