/*
 * Runs OcrProcessor.processBitmap on PNGs drawn with textPng and checks the text and document type
 * it reports. typeOf starts the processing on Dispatchers.Default. The test thread then polls
 * every 20 ms and idles the main looper each time, so the recognizer's callback can run and
 * complete the Deferred.
 */
package com.example

import android.graphics.BitmapFactory
import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.ocr.OcrProcessor
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(AndroidJUnit4::class)
class OcrRulesTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /** OCR of the lines drawn as an image; the recognizer answers on the main looper, so it is idled meanwhile. */
    private fun typeOf(vararg lines: String): Pair<String, String> {
        // The PNG is named after the line count, so a later call with the same count overwrites an
        // image that was already decoded.
        val bitmap = BitmapFactory.decodeFile(textPng(File(tmp.root, "${lines.size}.png"), *lines).path)
        val result = CoroutineScope(Dispatchers.Default).async { OcrProcessor.processBitmap(bitmap, "Test") }
        while (!result.isCompleted) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        return result.getCompleted().let { it.text to it.documentType }
    }

    @Test
    fun documentTypeFromRecognizedText() {
        // invoice words are checked before contract words
        assertEquals("Fatura / Makbuz", typeOf("Toplam 540 TL", "Madde 1 Protokol").second)
        assertEquals("Sözleşme / Protokol", typeOf("Madde 1 Protokol").second)
        assertEquals("Taranmış Doküman", typeOf("Merhaba Dunya").second)
        // no text at all: success with empty text
        assertEquals("" to "Metinsiz Görüntü", typeOf())
    }
}
