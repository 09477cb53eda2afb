/*
 * Drives the document detail screen through MainActivity. Each test opens a seeded document from
 * the library and acts on it by test tags. It then polls both the repository and the view model
 * until they show the result. Edits, translation append, replace and save-as-copy, file exports
 * and share intents are checked, using the doc, openLibrary and title helpers from LibraryTest.kt.
 * Robolectric runs with a 411 by 914 dp screen.
 */
package com.example

import android.content.Intent
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.export.DocumentExporter
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h914dp")
class DocumentDetailTest {
    private val rules = mainActivityRule()

    @get:Rule
    val chain = rules.first
    private val rule = rules.second

    /** Translates the open document and waits until it holds the translation, which is returned. */
    private fun translateTo(code: String): String {
        rule.tap("detail_translate")
        rule.tap("lang_$code")
        val vm = rule.viewModel
        // The result alone can appear before it is stored, so the wait also requires the selected
        // document's translatedText to equal it; the non-null value is then returned.
        rule.until { vm.translationResult.value.let { it != null && it == vm.selectedDocument.value?.translatedText } }
        return vm.translationResult.value!!
    }

    @Test
    fun editSaveAndClose() {
        rule.openLibrary(CONTRACT)
        rule.onNodeWithTag("detail_title").performTextReplacement("Kira Sözleşmesi")
        // The new text has four whitespace-separated words, which is the wordCount checked below.
        rule.onNodeWithTag("detail_text").performTextReplacement("Aylık kira 100 TL")
        rule.tap("detail_folder")
        rule.tap(rule.onNodeWithText("Kişisel Belgeler"))
        rule.tap("detail_save")
        val personal = rule.folder("Kişisel Belgeler").id
        // Stored, then shown: closing before the save has finished would open the document again.
        rule.until {
            listOf(rule.doc("Kira Sözleşmesi"), rule.viewModel.selectedDocument.value)
                .all { it != null && it.currentText == "Aylık kira 100 TL" && it.folderId == personal && it.wordCount == 4 }
        }
        rule.tap("detail_close")
        // Closing clears the selection, and the main navigation bar comes back.
        rule.until { rule.viewModel.selectedDocument.value == null }
        rule.onNodeWithTag("main_navigation_bar").assertExists()
    }

    @Test
    fun translateAppendReplaceAndSaveAsNew() {
        rule.openLibrary(CONTRACT)
        val original = rule.doc(CONTRACT)!!.currentText
        // The English translation is checked only by its opening lines and one later heading.
        val english = translateTo("en")
        assertTrue(english, english.startsWith("Service VE Consulting Agreement\nArticle 1 - Parties\nİşbu Contract, ContosoSolutions (bundan sonra \"Service Sağlayıcı\""))
        assertTrue(english.contains("Article 2 - Subject"))
        assertEquals(english, rule.doc(CONTRACT)!!.translatedText)
        rule.onNodeWithText(english).assertExists()

        rule.tap("translation_append")
        // Append keeps the original text, adds a blank line and a header naming the target
        // language, then adds the translation.
        val appended = "$original\n\n--- ÇEVİRİ (English (İngilizce)) ---\n$english"
        rule.until { listOf(rule.doc(CONTRACT), rule.viewModel.selectedDocument.value).all { it?.currentText == appended } }
        rule.tap("translation_replace")
        // Replace swaps the text for the translation and clears both the stored translation and
        // the shown result.
        rule.until { rule.doc(CONTRACT)!!.let { it.currentText == english && it.translatedText == null } && rule.viewModel.translationResult.value == null }

        val german = translateTo("de")
        rule.tap("translation_save_new")
        // Saving as new stores a copy titled with the language label in parentheses and selects
        // it. The original keeps the English text set by the replace.
        val copy = "$CONTRACT (Deutsch (Almanca))"
        rule.until { rule.doc(copy)?.currentText == german && rule.viewModel.selectedDocument.value?.title == copy }
        assertEquals(english, rule.doc(CONTRACT)!!.currentText)
    }

    @Test
    fun exportTextAndTranslationAsPdfAndWord() {
        rule.openLibrary(CERTIFICATE)
        listOf("export_pdf", "export_word", "translation_pdf", "translation_word").forEach { rule.tap(it) }
        val dir = DocumentExporter.getSafeExportDir(rule.activity)
        fun exported() = dir.walk().filter { it.isFile }.toList()
        // Written to the end: a PDF ends with %%EOF, a Word file with </html>.
        rule.until { exported().size == 4 && exported().all { it.readText().trimEnd().run { endsWith("%%EOF") || endsWith("</html>") } } }
        // Keys join the extension with whether the name contains "Deutsch". This gives pdffalse,
        // pdftrue, docfalse and doctrue for the text and translation exports.
        val files = exported().associateBy { it.extension + it.name.contains("Deutsch") }
        fun pdfText(key: String) = Loader.loadPDF(files[key]!!).use { PDFTextStripper().getText(it) }
        val doc = rule.doc(CERTIFICATE)!!
        pdfText("pdffalse").let { text ->
            assertTrue(text.contains("Belge: $CERTIFICATE"))
            // Every line of the stored text must be found in the text extracted from the PDF.
            doc.currentText.lines().forEach { assertTrue(it, text.contains(it)) }
        }
        pdfText("pdftrue").let { text ->
            assertTrue(text.contains("Belge: $CERTIFICATE (Deutsch (Almanca))"))
            doc.translatedText!!.lines().forEach { assertTrue(it, text.contains(it)) }
        }
        assertTrue(files["docfalse"]!!.readText().contains("Güvenlik Kodu: DE-2026-MULTI-SCAN"))
        assertTrue(files["doctrue"]!!.readText().contains("Sicherheitscode: DE-2026-MULTI-SCAN"))
    }

    @Test
    fun shareTextAndTranslationThenDelete() {
        rule.openLibrary(CERTIFICATE)
        val doc = rule.doc(CERTIFICATE)!!
        val app = shadowOf(rule.activity)
        // Robolectric records started activities, and each share is expected as a chooser whose
        // wrapped EXTRA_INTENT carries the text. nextStartedActivity consumes the entry, so the
        // next call sees the following share.
        fun shared(): Intent = app.nextStartedActivity.also { assertEquals(Intent.ACTION_CHOOSER, it.action) }
            .getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        rule.tap("share_text")
        assertEquals(doc.currentText, shared().getStringExtra(Intent.EXTRA_TEXT))
        rule.tap("translation_share")
        shared().let {
            assertEquals(doc.translatedText, it.getStringExtra(Intent.EXTRA_TEXT))
            assertEquals("$CERTIFICATE (Deutsch (Almanca) Çevirisi)", it.getStringExtra(Intent.EXTRA_SUBJECT))
        }
        rule.tap("detail_delete")
        // Delete removes the document from the database and clears the selection.
        rule.until { rule.doc(CERTIFICATE) == null && rule.viewModel.selectedDocument.value == null }
    }
}
