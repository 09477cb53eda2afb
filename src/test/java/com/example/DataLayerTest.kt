/*
 * Builds the app's database and repository directly, without an activity, and waits until the
 * first-start seeding has filled them before each check. One test checks which document fields the
 * search reaches. The other checks folder order and what deleting a folder does to its documents.
 * FreshDatabaseRule is registered as a JUnit rule for each test.
 */
package com.example

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.local.AppDatabase
import com.example.data.model.Folder
import com.example.data.model.ScannedDocument
import com.example.data.repository.ScannerRepository
import com.example.data.security.SecurityPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The Room layer through the app's own database and repository, after the first-start seeding. */
@RunWith(AndroidJUnit4::class)
class DataLayerTest {
    @get:Rule
    val fresh = FreshDatabaseRule()

    /**
     * Polls every 20 ms until at least four folders and two documents exist, and fails with a
     * timeout after ten seconds; runBlocking makes the caller wait for this.
     */
    private fun seededRepository(): ScannerRepository = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val db = AppDatabase.getDatabase(context, CoroutineScope(Dispatchers.IO))
        val repository = ScannerRepository(db.folderDao(), db.documentDao(), SecurityPreferences(context))
        withTimeout(10_000) {
            while (repository.allFolders.first().size < 4 || repository.allDocuments.first().size < 2) delay(20)
        }
        repository
    }

    @Test
    fun searchMatchesTitleOriginalAndTranslatedText() = runBlocking {
        val repository = seededRepository()
        // "zeytin" appears only in originalText and "düzenlendi" only in currentText, so the two
        // queries tell those fields apart.
        repository.insertDocument(ScannedDocument(title = "Kira", originalText = "ilk metin zeytin", currentText = "düzenlendi"))
        fun titles(query: String) = runBlocking { repository.searchDocuments(query).first().map { it.title } }
        assertEquals(listOf("Örnek Hizmet Sözleşmesi 2026"), titles("Hizmet Sözleşmesi 2026"))
        assertEquals(listOf("Kira"), titles("zeytin"))
        assertEquals(listOf("Kira"), titles("Kira"))
        // The seeded certificate keeps its German translation in translatedText only.
        assertEquals(listOf("Resmi Tercüme Onay Belgesi"), titles("BEGLAUBIGUNGSURKUNDE"))
        // A word found only in currentText is not searched, so nothing matches.
        assertTrue(titles("düzenlendi").isEmpty())
    }

    @Test
    fun foldersNewestFirstAndDeletingOneLeavesItsDocumentsUncategorized() = runBlocking {
        val repository = seededRepository()
        assertTrue(repository.getUncategorizedDocuments().first().isEmpty())
        val newest = repository.insertFolder("Yeni", "#000000", "folder")
        // Long.MAX_VALUE is above every real creation time, so with folders sorted newest first
        // this one has to come first.
        repository.updateFolder(repository.allFolders.first().first { it.id == newest }.copy(createdAt = Long.MAX_VALUE))
        val folders = repository.allFolders.first()
        assertEquals(newest, folders.first().id)
        assertEquals(folders.sortedByDescending(Folder::createdAt), folders)

        val contracts = folders.first { it.name == "KLASÖR - SÖZLESME" }
        assertEquals(1, repository.getDocumentsByFolder(contracts.id).first().size)
        // The contracts folder holds one seeded document. Deleting the folder keeps that document:
        // it leaves the folder query, shows up as uncategorized, and the total stays at the two
        // seeded documents.
        repository.deleteFolder(contracts)
        assertTrue(repository.allFolders.first().none { it.id == contracts.id })
        assertTrue(repository.getDocumentsByFolder(contracts.id).first().isEmpty())
        assertEquals(listOf("Örnek Hizmet Sözleşmesi 2026"), repository.getUncategorizedDocuments().first().map { it.title })
        assertEquals(2, repository.allDocuments.first().size)
    }
}
