/*
 * Room entity for one scanned document row, holding original, current and optional translated text
 * with an optional folder link.
 */
package com.example.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Timestamps take the clock when constructed, but copy() keeps the old updatedAt unless one is
 * passed.
 */
@Entity(tableName = "scanned_documents")
data class ScannedDocument(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val folderId: Long? = null,
    val title: String,
    val originalText: String,
    val currentText: String,
    val translatedText: String? = null,
    val targetLanguage: String? = null,
    val sourceType: String = "CAMERA",
    val imageUri: String? = null,
    val isEncrypted: Boolean = true,
    val wordCount: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
