/*
 * Works the library tab through MainActivity and holds the MainRule helpers that the detail tests
 * use too. doc, docs, folder and folders read the repository's current lists synchronously.
 * openLibrary waits for seeding, switches to the documents tab and can open one document. The
 * tests cover folder chips and search, creating, editing and deleting folders, and translating a
 * folder or the whole library; each one polls the repository until the screen's action has landed.
 */
package com.example

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.model.ScannedDocument
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Titles of two seeded documents: the contract sits in the "KLASÖR - SÖZLESME" folder, and the
 * certificate stores a German translation.
 */
const val CONTRACT = "Örnek Hizmet Sözleşmesi 2026"
const val CERTIFICATE = "Resmi Tercüme Onay Belgesi"

/**
 * runBlocking with first() takes one snapshot of the flow, so every call reads the database again.
 */
fun MainRule.docs() = runBlocking { viewModel.repository.allDocuments.first() }
/**
 * doc returns null when no title matches, whereas folder throws NoSuchElementException.
 */
fun MainRule.doc(title: String) = docs().find { it.title == title }
fun MainRule.folders() = runBlocking { viewModel.repository.allFolders.first() }
fun MainRule.folder(name: String) = folders().first { it.name == name }
/** The documents tab after the first-start seeding; with [title], that document opened. */
fun MainRule.openLibrary(title: String? = null) {
    awaitSeed()
    onNodeWithText("PDF'LER").performClick()
    // The contract's title on screen shows that the list has drawn the seeded documents.
    until { onAllNodesWithText(CONTRACT).fetchSemanticsNodes().isNotEmpty() }
    if (title != null) {
        // Items are tagged by document id, so the title is first looked up in the repository.
        tap("doc_item_${doc(title)!!.id}")
        until { viewModel.selectedDocument.value?.title == title }
    }
}

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h914dp")
class LibraryTest {
    private val rules = mainActivityRule()

    @get:Rule
    val chain = rules.first
    private val rule = rules.second

    /**
     * Returns the titles from these three that are on screen, always in this fixed order, so tests
     * can compare against an exact list.
     */
    private fun listed() = listOf(CONTRACT, CERTIFICATE, "Kira Notu")
        .filter { rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun folderChipsSearchOpenAndDelete() {
        rule.openLibrary()
        // Inserted without a folder, so only the uncategorized chip should list it besides the all
        // chip.
        runBlocking { rule.viewModel.repository.insertDocument(ScannedDocument(title = "Kira Notu", originalText = "kira", currentText = "kira")) }
        rule.until { listed().size == 3 }
        rule.tap("chip_folder_${rule.folder("KLASÖR - SÖZLESME").id}")
        rule.until { listed() == listOf(CONTRACT) }
        rule.tap("chip_uncategorized")
        rule.until { listed() == listOf("Kira Notu") }
        rule.tap("chip_all")
        // A word of a title, then a word only the stored translation holds.
        rule.onNodeWithTag("library_search").performTextReplacement("Sözleşmesi")
        rule.until { listed() == listOf(CONTRACT) }
        rule.onNodeWithTag("library_search").performTextReplacement("Sicherheitscode")
        rule.until { listed() == listOf(CERTIFICATE) }
        rule.onNodeWithTag("library_search").performTextReplacement("")
        rule.until { listed().size == 3 }

        val kira = rule.doc("Kira Notu")!!
        // Matching the description only inside this item's tag narrows the tap to this document's
        // delete button.
        rule.tap(rule.onNode(hasContentDescription("Belgeyi sil") and hasAnyAncestor(hasTestTag("doc_item_${kira.id}"))))
        rule.until { rule.doc("Kira Notu") == null && listed().size == 2 }
        rule.tap("doc_item_${rule.doc(CERTIFICATE)!!.id}")
        rule.until { rule.viewModel.selectedDocument.value?.title == CERTIFICATE }
    }

    @Test
    fun createEditAndDeleteFolder() {
        rule.openLibrary()
        rule.tap("new_folder")
        rule.onNodeWithTag("folder_name").performTextReplacement("Arşiv 2026")
        rule.tap("folder_color_#E11D48")
        rule.tap("folder_icon_receipt")
        rule.tap("folder_save")
        // The folder is stored with the chosen name, color hex and icon name.
        rule.until { rule.folders().any { it.name == "Arşiv 2026" && it.colorHex == "#E11D48" && it.iconName == "receipt" } }

        val created = rule.folder("Arşiv 2026")
        rule.tap("chip_folder_${created.id}")
        rule.tap(rule.onNodeWithContentDescription("Klasörü düzenle"))
        rule.onNodeWithTag("folder_name").performTextReplacement("Eski Arşiv")
        rule.tap("folder_save")
        // Renaming through the edit dialog keeps the icon chosen on creation.
        rule.until { rule.folders().any { it.id == created.id && it.name == "Eski Arşiv" && it.iconName == "receipt" } }

        // Deleting a folder keeps its documents, now without a folder.
        val contracts = rule.folder("KLASÖR - SÖZLESME")
        rule.tap("chip_folder_${contracts.id}")
        rule.tap(rule.onNodeWithContentDescription("Klasörü sil"))
        // Deleting the folder that is the active filter also resets the filter to null.
        rule.until { rule.folders().none { it.id == contracts.id } && rule.viewModel.selectedFolderFilter.value == null }
        assertNull(rule.doc(CONTRACT)!!.folderId)
        rule.tap("chip_uncategorized")
        rule.until { listed() == listOf(CONTRACT) }
    }

    @Test
    fun translateFolderThenEverything() {
        rule.openLibrary()
        rule.tap("chip_folder_${rule.folder("KLASÖR - SÖZLESME").id}")
        rule.tap(rule.onNodeWithContentDescription("Klasörü çevir"))
        rule.tap("lang_en")
        // Translating the folder also translates its document's title, so the wait looks up the
        // contract under its new title until the stored translation holds a later heading.
        rule.until { rule.doc("Örnek Service Agreement 2026")?.translatedText?.contains("Article 2 - Subject") == true }
        assertEquals("English (İngilizce)", rule.doc("Örnek Service Agreement 2026")!!.targetLanguage)
        // The contract folder's name is translated too, while the other hyphenated folder keeps
        // its name, and the certificate outside the folder keeps its German target language.
        assertEquals(listOf("Folder - SÖZLESME", "KLASÖR - TERCÜME"), rule.folders().map { it.name }.filter { it.contains('-') }.sorted())
        assertEquals("Deutsch (Almanca)", rule.doc(CERTIFICATE)!!.targetLanguage)

        // Translating everything to German also renames documents and folders outside the filtered
        // folder, including the certificate and a personal folder.
        rule.tap("translate_all")
        rule.tap("lang_de")
        rule.until { rule.doc("Offiziell Übersetzung Bestätigung Belgesi") != null && rule.folders().any { it.name == "Persönlich Belgeler" } }
    }
}
