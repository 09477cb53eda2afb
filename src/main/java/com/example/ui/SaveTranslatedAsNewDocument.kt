/*
 * Saves a translation as a new document in the source's folder. It is titled with the source title
 * plus the language name and tagged TRANSLATION.
 */
package com.example.ui

import com.example.data.model.ScannedDocument

suspend fun MainViewModel.saveTranslatedAsNewDocument(doc: ScannedDocument, langName: String, translation: String) {
    val newDocument = ScannedDocument(
        folderId = doc.folderId,
        title = "${doc.title} ($langName)",
        originalText = translation,
        currentText = translation,
        sourceType = "TRANSLATION",
        targetLanguage = langName,
        wordCount = translation.split(Regex("\\s+")).filter { it.isNotBlank() }.size
    )
    // The message is emitted only after the insert returns, so a failed insert shows no
    // confirmation.
    repository.insertDocument(newDocument)
    _userMessage.emit("\"${newDocument.title}\" klasöre ayrı bir belge olarak kaydedildi!")
}
