/*
 * Room DAO for scanned_documents. Flow methods re-emit whenever the table changes, while suspend
 * methods do one-shot reads and writes. List queries order documents by updatedAt, newest first.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.example.data.model.ScannedDocument
import kotlinx.coroutines.flow.Flow

@Dao
interface DocumentDao {
    @Query("SELECT * FROM scanned_documents ORDER BY updatedAt DESC")
    fun getAllDocuments(): Flow<List<ScannedDocument>>

    /**
     * Returns null when no row has that id.
     */
    @Query("SELECT * FROM scanned_documents WHERE id = :id")
    suspend fun getDocumentById(id: Long): ScannedDocument?

    @Query("SELECT * FROM scanned_documents WHERE folderId = :folderId ORDER BY updatedAt DESC")
    fun getDocumentsByFolder(folderId: Long): Flow<List<ScannedDocument>>

    /**
     * IS NULL is needed because folderId = NULL never matches in SQL.
     */
    @Query("SELECT * FROM scanned_documents WHERE folderId IS NULL ORDER BY updatedAt DESC")
    fun getUncategorizedDocuments(): Flow<List<ScannedDocument>>

    /**
     * Substring match on three columns. `%` and `_` inside query act as wildcards, and ASCII
     * matching is case-insensitive by SQLite default, so "inv" finds "Invoice". An empty query
     * matches every row, because title is never null.
     */
    @Query("""
        SELECT * FROM scanned_documents 
        WHERE title LIKE '%' || :query || '%' 
           OR originalText LIKE '%' || :query || '%' 
           OR translatedText LIKE '%' || :query || '%'
        ORDER BY updatedAt DESC
    """)
    fun searchDocuments(query: String): Flow<List<ScannedDocument>>

    @Insert
    suspend fun insertDocument(document: ScannedDocument): Long

    @Update
    suspend fun updateDocument(document: ScannedDocument)

    @Delete
    suspend fun deleteDocument(document: ScannedDocument)

    @Query("DELETE FROM scanned_documents WHERE id = :id")
    suspend fun deleteDocumentById(id: Long)
    
    /**
     * Call this when deleting a folder, since no foreign key moves its documents to the
     * uncategorized list.
     */
    @Query("UPDATE scanned_documents SET folderId = NULL WHERE folderId = :folderId")
    suspend fun resetFolderForDocuments(folderId: Long)

    @Query("SELECT COUNT(*) FROM scanned_documents")
    suspend fun getDocumentCount(): Int
}
