/*
 * Keeps the app's folders and scanned documents in their DAOs and writes and reads JSON backups of
 * them. Reads and edits pass straight to FolderDao and DocumentDao, and the Flows give live lists.
 * A backup reads the current folders and documents, has DocumentExporter write them, and copies
 * the result to latest_backup.json in filesDir, with its date and counts saved in the backup_meta
 * preferences. Every restore path ends in restoreBackupFromJsonString, which inserts new rows.
 * Backup folder ids are mapped to new ids so documents stay in their folders.
 */
package com.example.data.repository

import android.content.Context
import android.net.Uri
import com.example.data.export.DocumentExporter
import com.example.data.local.DocumentDao
import com.example.data.local.FolderDao
import com.example.data.model.Folder
import com.example.data.model.ScannedDocument
import com.example.data.security.SecurityPreferences
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * securityPreferences is public and the class itself never reads it, so it is only passed through
 * to callers.
 */
class ScannerRepository(
    private val folderDao: FolderDao,
    private val documentDao: DocumentDao,
    val securityPreferences: SecurityPreferences
) {
    /**
     * Both are built once, when the repository is created, and the backup code reads their current
     * value from the same instances.
     */
    val allFolders: Flow<List<Folder>> = folderDao.getAllFolders()
    val allDocuments: Flow<List<ScannedDocument>> = documentDao.getAllDocuments()

    fun getDocumentsByFolder(folderId: Long): Flow<List<ScannedDocument>> {
        return documentDao.getDocumentsByFolder(folderId)
    }

    fun getUncategorizedDocuments(): Flow<List<ScannedDocument>> {
        return documentDao.getUncategorizedDocuments()
    }

    fun searchDocuments(query: String): Flow<List<ScannedDocument>> {
        return documentDao.searchDocuments(query)
    }

    suspend fun getDocumentById(id: Long): ScannedDocument? {
        return documentDao.getDocumentById(id)
    }

    suspend fun insertDocument(document: ScannedDocument): Long {
        return documentDao.insertDocument(document)
    }

    suspend fun updateDocument(document: ScannedDocument) {
        documentDao.updateDocument(document)
    }

    suspend fun deleteDocument(document: ScannedDocument) {
        documentDao.deleteDocument(document)
    }

    suspend fun insertFolder(name: String, colorHex: String, iconName: String): Long {
        return folderDao.insertFolder(Folder(name = name, colorHex = colorHex, iconName = iconName))
    }

    suspend fun updateFolder(folder: Folder) {
        folderDao.updateFolder(folder)
    }

    suspend fun deleteFolder(folder: Folder) {
        // First, detach the documents of this folder, then delete the folder itself
        documentDao.resetFolderForDocuments(folder.id)
        folderDao.deleteFolder(folder)
    }

    // --- Backup & Restore Operations ---

    suspend fun createFullBackup(context: Context): DocumentExporter.ExportResult = withContext(Dispatchers.IO) {
        // first() takes one snapshot of each Flow and stops collecting, so the backup holds the
        // rows as they were at that moment.
        val folders = allFolders.first()
        val documents = allDocuments.first()
        val result = DocumentExporter.createBackupJson(context, folders, documents)
        
        // The internal copy and metadata are only written when the exporter reports success and
        // gave a file; a failed export leaves the last good backup and its metadata in place.
        if (result.success && result.file != null) {
            try {
                // Copy to a fixed internal backup file for in-app restore
                val internalBackupFile = File(context.filesDir, "latest_backup.json")
                result.file.copyTo(internalBackupFile, overwrite = true)
                
                // Save metadata (timestamp, count) in SharedPreferences
                val prefs = context.getSharedPreferences("backup_meta", Context.MODE_PRIVATE)
                // Produces text such as 05.03.2024 14:07, in the device locale, for the summary
                // shown by getInternalBackupSummary.
                val dateStr = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date())
                prefs.edit()
                    .putString("last_backup_date", dateStr)
                    .putInt("last_backup_docs", documents.size)
                    .putInt("last_backup_folders", folders.size)
                    .apply()
            } catch (e: Exception) {
                // Ignore internal copy errors
            }
        }
        // The exporter result is returned unchanged, even when the internal copy or metadata write
        // failed in the catch above.
        result
    }

    suspend fun hasInternalBackup(context: Context): Boolean = withContext(Dispatchers.IO) {
        val backupFile = File(context.filesDir, "latest_backup.json")
        // An empty file of zero bytes counts as no backup, so a copy cut short before any data was
        // written is not offered for restore.
        backupFile.exists() && backupFile.length() > 0
    }

    suspend fun getInternalBackupSummary(context: Context): String = withContext(Dispatchers.IO) {
        val prefs = context.getSharedPreferences("backup_meta", Context.MODE_PRIVATE)
        val date = prefs.getString("last_backup_date", null)
        val docs = prefs.getInt("last_backup_docs", 0)
        val folders = prefs.getInt("last_backup_folders", 0)
        
        // Saved metadata comes first; the file size is only shown when a backup file exists but no
        // date was ever saved.
        if (date != null) {
            "Son Yedek: $date ($folders klasör, $docs belge)"
        } else {
            // The size uses integer division, so 1536 bytes shows as 1 KB and any file under 1024
            // bytes shows as 0 KB.
            val file = File(context.filesDir, "latest_backup.json")
            if (file.exists()) {
                "Dahili yedek mevcut (${file.length() / 1024} KB)"
            } else {
                "Henüz oluşturulmuş yedek bulunmuyor"
            }
        }
    }

    suspend fun restoreLatestInternalBackup(context: Context): Pair<Int, Int> = withContext(Dispatchers.IO) {
        val backupFile = File(context.filesDir, "latest_backup.json")
        // Unlike hasInternalBackup, this check lets an empty file through, and that empty text
        // then fails in the JSON parsing.
        if (!backupFile.exists()) {
            throw IllegalStateException("Dahili yedek dosyası bulunamadı. Lütfen önce bir yedek oluşturun.")
        }
        val jsonStr = backupFile.readText(Charsets.UTF_8)
        restoreBackupFromJsonString(jsonStr)
    }

    suspend fun restoreBackupFromUri(context: Context, uri: Uri): Pair<Int, Int> = withContext(Dispatchers.IO) {
        // openInputStream may return null for a provider that cannot open the Uri, so that case is
        // turned into an error message.
        val inputStream = context.contentResolver.openInputStream(uri)
        if (inputStream == null) {
            throw IllegalStateException("Seçilen dosya açılamadı.")
        }
        
        // use closes the stream after reading, including when reading throws.
        val jsonStr = inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        if (jsonStr.isBlank()) {
            throw IllegalStateException("Yedek dosyası boş.")
        }
        
        // Any parse error is thrown from here, before the internal copy below is touched.
        val result = restoreBackupFromJsonString(jsonStr)

        // Once the import succeeded, copy to the internal backup file
        try {
            val internalFile = File(context.filesDir, "latest_backup.json")
            // This runs only after a restore without an error, so an unreadable file never
            // replaces latest_backup.json. The backup_meta values are not updated here.
            internalFile.writeText(jsonStr, Charsets.UTF_8)
        } catch (e: Exception) {
            // Ignore failures to write internal copy
        }
        
        result
    }

    /**
     * Returns the pair (folders restored, documents restored). Rows are always inserted as new
     * ones and never matched against existing ones, so restoring the same backup twice gives two
     * copies. Inserts run one at a time, so rows written before an exception stay in the database.
     */
    suspend fun restoreBackupFromJsonString(jsonStr: String): Pair<Int, Int> = withContext(Dispatchers.IO) {
        val trimmed = jsonStr.trim()
        var restoredFolders = 0
        var restoredDocs = 0
        
        // Track id mappings from backup ids to actual newly generated database ids to preserve relationships
        val folderIdMap = mutableMapOf<Long, Long>()
        
        // Input that starts with [ is read as a bare document array; anything else must parse as a
        // JSON object, or JSONObject throws.
        if (trimmed.startsWith("[")) {
            // Array form: a plain list of documents
            val docsArr = JSONArray(trimmed)
            for (i in 0 until docsArr.length()) {
                val dObj = docsArr.getJSONObject(i)
                val title = dObj.optString("title", "Geri Yüklenen Belge $i")
                // currentText falls back to a text key, then to an empty string, and originalText
                // falls back to currentText.
                val currentText = dObj.optString("currentText", dObj.optString("text", ""))
                val originalText = dObj.optString("originalText", currentText)
                val transText = if (dObj.has("translatedText") && !dObj.isNull("translatedText")) dObj.getString("translatedText") else null
                val targetLang = if (dObj.has("targetLanguage") && !dObj.isNull("targetLanguage")) dObj.getString("targetLanguage") else null
                // Counts the pieces between runs of whitespace, so "one two   three" gives 3.
                val docWordCount = currentText.split("\\s+".toRegex()).size
                
                val doc = ScannedDocument(
                    folderId = null,
                    title = title,
                    originalText = originalText,
                    currentText = currentText,
                    translatedText = transText,
                    targetLanguage = targetLang,
                    sourceType = "BACKUP",
                    wordCount = docWordCount
                )
                // Documents from the array form never have a folder, because that form carries no
                // folders.
                documentDao.insertDocument(doc)
                restoredDocs++
            }
        } else {
            val json = JSONObject(trimmed)
            
            // 1. Restore Folders
            val foldersArr = json.optJSONArray("folders")
            if (foldersArr != null) {
                for (i in 0 until foldersArr.length()) {
                    val fObj = foldersArr.getJSONObject(i)
                    // A folder with no id gets its position plus one, so the first folder gets 1,
                    // matching documents that point to folder 1.
                    val backupId = fObj.optLong("id", i.toLong() + 1)
                    val name = fObj.optString("name", "Klasör ${i+1}")
                    val colorHex = fObj.optString("colorHex", "#10B981")
                    val iconName = fObj.optString("iconName", "folder")
                    
                    val folder = Folder(
                        name = name,
                        colorHex = colorHex,
                        iconName = iconName
                    )
                    // The id chosen by the database is stored against the backup id, because
                    // folders are inserted without their old id.
                    val insertedId = folderDao.insertFolder(folder)
                    folderIdMap[backupId] = insertedId
                    restoredFolders++
                }
            }
            
            // 2. Restore Documents
            val docsArr = json.optJSONArray("documents")
            if (docsArr != null) {
                for (i in 0 until docsArr.length()) {
                    val dObj = docsArr.getJSONObject(i)
                    val backupFolderId = dObj.optLong("folderId", -1L)
                    // A folderId of zero or below, or one with no matching folder in this backup,
                    // leaves the document without a folder.
                    val mappedFolderId = if (backupFolderId > 0) folderIdMap[backupFolderId] else null
                    
                    val title = dObj.optString("title", "Geri Yüklenen Belge ${i+1}")
                    val originalText = dObj.optString("originalText", "")
                    // Here the fallback runs the other way from the array form: currentText
                    // defaults to originalText.
                    val currentText = dObj.optString("currentText", originalText)
                    val translatedText = if (dObj.has("translatedText") && !dObj.isNull("translatedText")) dObj.getString("translatedText") else null
                    val targetLanguage = if (dObj.has("targetLanguage") && !dObj.isNull("targetLanguage")) dObj.getString("targetLanguage") else null
                    val sourceType = dObj.optString("sourceType", "BACKUP")
                    val wordCount = currentText.split("\\s+".toRegex()).size
                    
                    val doc = ScannedDocument(
                        folderId = mappedFolderId,
                        title = title,
                        originalText = originalText,
                        currentText = currentText,
                        translatedText = translatedText,
                        targetLanguage = targetLanguage,
                        sourceType = sourceType,
                        wordCount = wordCount
                    )
                    documentDao.insertDocument(doc)
                    restoredDocs++
                }
            }
        }
        
        // For the array form the first number is always 0.
        Pair(restoredFolders, restoredDocs)
    }
}
