/*
 * Replaces a document's text with a translation, or appends it under a language header. It then
 * saves the result, republishes the selection and emits a message.
 */
package com.example.ui

import com.example.data.model.ScannedDocument

suspend fun MainViewModel.applyTranslationToDocument(replace: Boolean, translation: String, current: ScannedDocument) {
    val newText = if (replace) {
        translation
    } else {
        current.currentText + "\n\n--- ÇEVİRİ (${current.targetLanguage ?: "Tercüme"}) ---\n" + translation
    }
    val updated = current.copy(
        currentText = newText,
        wordCount = newText.split(Regex("\\s+")).size,
        updatedAt = System.currentTimeMillis()
    )
    repository.updateDocument(updated)
    _selectedDocument.value = updated
    _userMessage.emit(if (replace) "Metin çeviri ile değiştirildi!" else "Çeviri metne eklendi!")
}
