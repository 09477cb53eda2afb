/*
 * Checks how DocumentExporter turns names into export paths, as the assertions require. Folder
 * names are trimmed, slashes and non-ASCII letters become underscores, and a blank or null name
 * falls back to "Genel"; for example, " İş Notları " becomes "__ Notlar_".
 */
package com.example

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.export.DocumentExporter
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DocumentExporterTest {
    @Test
    fun safeFileAndFolderNames() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val base = DocumentExporter.getSafeExportDir(ctx)
        fun dir(name: String?) = DocumentExporter.getSafeFolderExportDir(ctx, name)
        assertEquals(File(base, "__ Notlar_"), dir(" İş Notları "))
        assertEquals(File(base, "a_b"), dir("a/b"))
        assertEquals(File(base, "Genel"), dir(null))
        assertEquals(File(base, "Genel"), dir("  "))
        fun fileName(title: String) = runBlocking { DocumentExporter.exportAsWordDoc(ctx, title, "x") }.file!!.name
        // In file names spaces are replaced too. "Fiş 1/.." gives "Fi__1___": the ş, the space,
        // the slash and both dots each become an underscore, and one more underscore separates the
        // numeric suffix. An empty title falls back to "Belge".
        assertTrue(fileName("Fiş 1/..").matches(Regex("MULTI_SCANNER_Fi__1____\\d+\\.doc")))
        assertTrue(fileName("").matches(Regex("MULTI_SCANNER_Belge_\\d+\\.doc")))
    }
}
