/*
 * Checks behaviour that spans app starts by running main classes in fresh JVMs, with APPDATA set
 * to a chosen folder. It also checks the language choice inside this JVM. The child processes
 * share only the files under APPDATA with this one, so each check reads those files or the printed
 * output.
 */
package com.custom.iptvplayer

import com.custom.iptvplayer.data.local.AppDatabase
import com.custom.iptvplayer.desktop.DesktopLanguage
import com.custom.iptvplayer.util.I18n
import com.custom.iptvplayer.util.tr
import com.custom.iptvplayer.util.trf
import java.io.File
import java.nio.file.Files
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StartAndLanguageTest {
    /** Runs [main] of [mainClass] in its own JVM with APPDATA at [appData]; gives its output. */
    private fun run(mainClass: String, appData: File, vararg args: String): String {
        // Uses Surefire's test class path when it is set, else this JVM's, so the child sees both
        // app and test classes.
        val cp = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
        val java = File(System.getProperty("java.home"), "bin/java").path
        val p = ProcessBuilder(java, "-Djava.awt.headless=true", "-cp", cp, mainClass, *args)
            .redirectErrorStream(true).apply { environment()["APPDATA"] = appData.path }.start()
        // A child still running after 60 s fails the test. A non-zero exit fails it too, with the
        // child's output as the message.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "$mainClass did not end")
        return p.inputStream.bufferedReader().readText().also { assertEquals(0, p.exitValue(), it) }
    }

    @Test
    fun secondStartAsksTheRunningCopyToComeForwardAndEnds() {
        // This JVM holds running.lock of the build's data folder, as a running copy does.
        assertTrue(AppDatabase.claimSingleInstance())
        val request = File(AppDatabase.dataDir(), "show.request").apply { delete() }
        // Given the data folder's parent as APPDATA, the second copy finds the held lock; it is
        // expected to leave show.request and exit with 0.
        run("com.custom.iptvplayer.desktop.MainKt", AppDatabase.dataDir().parentFile)
        assertTrue(request.exists())
    }

    @Test
    fun libraryIsThereAtTheNextStartAndAnOldLibraryIsMigrated() {
        val dir = Files.createTempDirectory("library").toFile()
        run("com.custom.iptvplayer.LibraryProbeKt", dir, "write")
        val data = File(dir, "MiniTVPro")
        assertTrue(File(data, "user.json.gz").exists() && File(data, "channels.json.gz").exists())
        // live shows only One because Kids is hidden.
        val kept = "Kept active=true live=[One] favs=[One] hidden=[Kids] history=[Film@600000]"
        assertEquals(kept, run("com.custom.iptvplayer.LibraryProbeKt", dir, "read").trim())

        // The same library as the old single file: read once, then written as the two new files.
        val old = Files.createTempDirectory("old").toFile()
        File(old, "MiniTVPro").mkdirs()
        val user = java.util.zip.GZIPInputStream(File(data, "user.json.gz").inputStream()).reader().readText()
        val channels = java.util.zip.GZIPInputStream(File(data, "channels.json.gz").inputStream()).reader().readText()
        // Joins the two objects into one JSON object and drops the favorites array from the user
        // part. Reading it back still reports favs=[One].
        val snapshot = "{" + user.removePrefix("{").removeSuffix("}").replace(Regex(",\"favorites\":\\[[^]]*]"), "") +
            "," + channels.removePrefix("{")
        GZIPOutputStream(File(old, "MiniTVPro/library.json.gz").outputStream()).writer().use { it.write(snapshot) }
        assertEquals(kept, run("com.custom.iptvplayer.LibraryProbeKt", old, "read").trim())
        // The first read removes the old file, and the second read finds the same library in the
        // two new files.
        assertFalse(File(old, "MiniTVPro/library.json.gz").exists())
        assertEquals(kept, run("com.custom.iptvplayer.LibraryProbeKt", old, "read").trim())
    }

    @Test
    fun languageChoiceIsAppliedSavedAndRightToLeftFlips() {
        DesktopLanguage.set("ar")
        assertEquals("البث المباشر", tr("Live TV"))
        assertEquals("حذف News؟", trf("Delete {0}?", "News"))
        assertTrue(I18n.isRtl())
        assertEquals("ar", File(AppDatabase.dataDir(), "language.txt").readText())
        // init reads the saved choice back from language.txt.
        DesktopLanguage.init()
        assertEquals("ar", DesktopLanguage.choice)

        val system = Locale.getDefault()
        try {
            Locale.setDefault(Locale.GERMAN) // not listed: English
            // SYSTEM follows the default Locale, and German is not listed, so the English text
            // stays.
            DesktopLanguage.set(DesktopLanguage.SYSTEM)
            assertEquals("Live TV", tr("Live TV"))
            assertFalse(I18n.isRtl())
            Locale.setDefault(Locale("ar"))
            DesktopLanguage.set(DesktopLanguage.SYSTEM)
            assertEquals("البث المباشر", tr("Live TV"))
        } finally {
            Locale.setDefault(system)
            // Restores the locale and the SYSTEM choice so other tests start from the defaults.
            DesktopLanguage.set(DesktopLanguage.SYSTEM)
        }
    }
}
