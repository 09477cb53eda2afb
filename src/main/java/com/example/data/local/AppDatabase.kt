/*
 * Room database over `Folder` and `ScannedDocument` tables, reached through one process-wide
 * instance built under double-checked locking. When that instance is first built, a coroutine on
 * the IO dispatcher seeds four default folders and two demo documents, but only if the folder
 * table is empty. `getDatabase` returns before this seeding finishes.
 */
package com.example.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.example.data.model.Folder
import com.example.data.model.ScannedDocument
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The schema version and the destructive fallback go together: whenever the stored version differs
 * from this number and no migration is supplied, Room drops and recreates the tables, losing saved
 * folders and documents.
 */
@Database(entities = [Folder::class, ScannedDocument::class], version = 4, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun folderDao(): FolderDao
    abstract fun documentDao(): DocumentDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context, scope: CoroutineScope): AppDatabase {
            // The fast path reads `INSTANCE` without locking; the lock is taken only while the
            // database does not exist yet.
            return INSTANCE ?: synchronized(this) {
                // Checked again under the lock, so a caller that waited here gets the instance the
                // first one built and seeding starts once.
                INSTANCE?.let { return it }
                // Uses the application context, so the singleton never keeps an activity alive.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "multi_scanner_26.db"
                )
                .fallbackToDestructiveMigration()
                .build()
                // Stored before seeding is launched, so concurrent callers get this instance
                // instead of building another.
                INSTANCE = instance
                
                // Launch database population in coroutine
                scope.launch(Dispatchers.IO) {
                    // Any exception is swallowed, so a failed seed leaves the tables as they were;
                    // if it fails after some folders are inserted, the count is no longer zero and
                    // seeding is not retried.
                    try {
                        val count = instance.folderDao().getFolderCount()
                        // Seeding runs only when the folder table is empty; for example, if a user
                        // deletes every folder, the defaults come back the next time the database
                        // is built in a new process.
                        if (count == 0) {
                            populateInitialData(instance.folderDao(), instance.documentDao())
                        }
                    } catch (e: Exception) {
                        // Population failures are ignored
                    }
                }
                
                instance
            }
        }

        /**
         * Each `insertFolder` returns the new row id, which becomes the `folderId` of the demo
         * documents.
         */
        private suspend fun populateInitialData(folderDao: FolderDao, docDao: DocumentDao) {
            // Create default folders
            val f1Id = folderDao.insertFolder(Folder(name = "KLASÖR - SÖZLESME", colorHex = "#0284C7", iconName = "contract"))
            val f2Id = folderDao.insertFolder(Folder(name = "KLASÖR - TERCÜME", colorHex = "#10B981", iconName = "translate"))
            val f3Id = folderDao.insertFolder(Folder(name = "Faturalar & Fişler", colorHex = "#F59E0B", iconName = "receipt"))
            val f4Id = folderDao.insertFolder(Folder(name = "Kişisel Belgeler", colorHex = "#8B5CF6", iconName = "person"))

            // Sample document 1: Contract
            val sampleContractText = "HİZMET VE DANIŞMANLIK SÖZLEŞMESİ\nMADDE 1 - TARAFLAR\nİşbu Sözleşme, ContosoSolutions (bundan sonra \"Hizmet Sağlayıcı\" olarak anılacaktır) ile Müşteri arasında akdedilmiştir.\n\nMADDE 2 - KONU VE KAPSAM\nBu sözleşme, dijital OCR tarama, metin dönüştürme, çok dilli tercüme ve güvenli veri yedekleme hizmetlerinin sağlanması şartlarını belirler.\n\nMADDE 3 - GİZLİLİK VE VERİ GÜVENLİĞİ\nTüm taranan dokümanlar, yüksek güvenlikli AES-256 şifreleme protokolü ile korunur ve çevrimdışı yerel hafızada saklanır.\n\nMADDE 4 - YÜRÜRLÜK\nİşbu sözleşme 2026 yılı itibarıyla imzalanarak yürürlüğe girmiştir."
            docDao.insertDocument(
                ScannedDocument(
                    folderId = f1Id,
                    title = "Örnek Hizmet Sözleşmesi 2026",
                    currentText = sampleContractText,
                    originalText = sampleContractText,
                    translatedText = null,
                    sourceType = "DEMO",
                    wordCount = sampleContractText.split("\\s+".toRegex()).size
                )
            )

            // Sample document 2: Translation certificate
            val sampleTranslationText = "CERTIFICATE OF ACCREDITATION / TERCÜME BELGESİ\nName / Vorname: Jane Doe\nDoküman Türü: Uluslararası Sertifika Onayı\nVeriliş Tarihi: 2026\nNoter Tasdiki: Yeminli Tercüman Tarafından Aslına Uygun Tercüme Edilmiştir.\nGüvenlik Kodu: DE-2026-MULTI-SCAN"
            // Unlike the first demo, this one also fills `translatedText` and `targetLanguage`,
            // giving a stored translation.
            docDao.insertDocument(
                ScannedDocument(
                    folderId = f2Id,
                    title = "Resmi Tercüme Onay Belgesi",
                    currentText = sampleTranslationText,
                    originalText = sampleTranslationText,
                    translatedText = "BEGLAUBIGUNGSURKUNDE / ÜBERSETZUNGSDOKUMENT\nName: Jane Doe\nDokumenttyp: Bestätigung des internationalen Zertifikats\nAusstellungsdatum: 2026\nNotarielle Beglaubigung: Vom vereidigten Übersetzer originalgetreu übersetzt.\nSicherheitscode: DE-2026-MULTI-SCAN",
                    targetLanguage = "Deutsch (Almanca)",
                    sourceType = "DEMO",
                    wordCount = sampleTranslationText.split("\\s+".toRegex()).size
                )
            )
        }
    }
}
