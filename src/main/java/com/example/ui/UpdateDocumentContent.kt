package com.example.ui

import com.example.data.model.ScannedDocument

suspend fun MainViewModel.updateDocumentContent(newText: String, current: ScannedDocument, folderId: Long?, title: String) {
    // Blank pieces are dropped, as on the translation save path, so " a b" counts 2 and "" 0.
    val wordCount = newText.split(Regex("\\s+")).filter { it.isNotBlank() }.size
    // folderId and title replace the stored values, and a null folderId is written as null.
    val updated = current.copy(
        folderId = folderId,
        title = title,
        currentText = newText,
        wordCount = wordCount,
        updatedAt = System.currentTimeMillis()
    )
    repository.updateDocument(updated)
    _selectedDocument.value = updated
    _userMessage.emit("Belge değişiklikleri kaydedildi!")
}
