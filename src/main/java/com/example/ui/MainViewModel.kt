/*
 * Backs the scanner app's screens with a single view model. Private mutable flows hold navigation,
 * selection, filters, progress flags, the latest translation and one-off messages, and each one is
 * exposed read-only for the UI to collect. User actions run in viewModelScope and call OCR,
 * translation, export or the repository. They write the result to the database and then update the
 * selected document, so the details screen shows the saved row. Folder and document lists come
 * from the repository as flows cached with stateIn, and several actions read the current cached
 * snapshot instead of querying. Most actions end by emitting a message on userMessage, and the
 * translation panel follows the selected document through selectDocument.
 */
package com.example.ui

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.export.DocumentExporter
import com.example.data.local.AppDatabase
import com.example.data.model.Folder
import com.example.data.model.ScannedDocument
import com.example.data.ocr.OcrProcessor
import com.example.data.repository.ScannerRepository
import com.example.data.security.SecurityPreferences
import com.example.data.translation.TranslatorEngine
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Extends AndroidViewModel to get the Application, from which the database and the security
 * preferences are built once per view model instance. All suspending work is launched in
 * viewModelScope, and each launch runs on its own, so two actions started together may finish in
 * either order.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * getDatabase receives viewModelScope, so anything it launches on that scope ends when this
     * view model is cleared.
     */
    private val db = AppDatabase.getDatabase(application, viewModelScope)
    
    val securityPrefs = SecurityPreferences(application)
    /**
     * The repository gets the same securityPrefs instance that seeds the lock state below and
     * supplies the referral code.
     */
    val repository = ScannerRepository(db.folderDao(), db.documentDao(), securityPrefs)

    // UI Navigation state
    private val _currentTab = MutableStateFlow(AppTab.SCANNER)
    /**
     * Most state pairs keep the mutable flow private behind a read-only view like this one.
     */
    val currentTab: StateFlow<AppTab> = _currentTab.asStateFlow()

    // Current selected document in details screen
    internal val _selectedDocument = MutableStateFlow<ScannedDocument?>(null)
    /**
     * _selectedDocument and _userMessage are internal rather than private, so other code in the
     * same module can write them as well as this class.
     */
    val selectedDocument: StateFlow<ScannedDocument?> = _selectedDocument.asStateFlow()

    // Library filters
    private val _selectedFolderFilter = MutableStateFlow<Long?>(null)
    /**
     * null means no folder filter. deleteFolder resets it to null when the filtered folder is
     * removed.
     */
    val selectedFolderFilter: StateFlow<Long?> = _selectedFolderFilter.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    // Processing / loading flags
    private val _isScanning = MutableStateFlow(false)
    /**
     * Set true while an OCR or sample scan runs. It is cleared as soon as the result arrives,
     * before the database insert, so it does not cover saving.
     */
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()

    private val _scanStatusMessage = MutableStateFlow("")
    /**
     * Scans and translations share this status text. It is never cleared, so it keeps the last
     * status after the work finishes.
     */
    val scanStatusMessage: StateFlow<String> = _scanStatusMessage.asStateFlow()

    private val _isTranslating = MutableStateFlow(false)
    val isTranslating: StateFlow<Boolean> = _isTranslating.asStateFlow()

    // Translation state
    private val _translationResult = MutableStateFlow<String?>(null)
    /**
     * Holds the text shown in the translation panel. selectDocument overwrites it with the
     * document's saved translatedText, and translateCurrentDocument sets it directly. The
     * translated export and save actions fall back to the document's translatedText when it is
     * null.
     */
    val translationResult: StateFlow<String?> = _translationResult.asStateFlow()

    // Messages/Snackbars
    internal val _userMessage = MutableSharedFlow<String>()
    /**
     * This MutableSharedFlow has no replay and no buffer. emit suspends until every current
     * collector takes the message, and a message emitted while nothing collects is dropped, so the
     * UI must be collecting to show snackbars.
     */
    val userMessage: SharedFlow<String> = _userMessage.asSharedFlow()

    // Camera Permission Dialog State
    private val _showCameraPermissionDialog = MutableStateFlow(false)
    val showCameraPermissionDialog: StateFlow<Boolean> = _showCameraPermissionDialog.asStateFlow()

    private val _isCameraPermissionPermanentlyDenied = MutableStateFlow(false)
    /**
     * Only meaningful together with showCameraPermissionDialog. Both flags are written in one call
     * by setCameraPermissionDialog.
     */
    val isCameraPermissionPermanentlyDenied: StateFlow<Boolean> = _isCameraPermissionPermanentlyDenied.asStateFlow()

    // App Lock State
    private val _isAppLocked = MutableStateFlow(securityPrefs.isLockEnabled.value)
    /**
     * Read once at construction from isLockEnabled, so later changes to that setting do not update
     * it. lockApp consults the setting again each time, and unlockApp always clears the flag.
     */
    val isAppLocked: StateFlow<Boolean> = _isAppLocked.asStateFlow()

    // Data Flows
    val folders: StateFlow<List<Folder>> = repository.allFolders
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Both lists start empty and follow the repository while collected. WhileSubscribed(5000)
     * keeps the upstream alive 5 s after the last collector leaves. Actions that read
     * folders.value or documents.value see only this cached snapshot, which stays empty until
     * something has collected the flow.
     */
    val documents: StateFlow<List<ScannedDocument>> = repository.allDocuments
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Navigation actions
    fun setTab(tab: AppTab) {
        _currentTab.value = tab
    }

    fun selectDocument(doc: ScannedDocument?) {
        // Selecting through here also replaces translationResult with the new document's saved
        // translation. Direct writes to _selectedDocument elsewhere leave translationResult as it
        // is.
        _selectedDocument.value = doc
        // If doc is selected, set translation text to the doc's translated text if available
        _translationResult.value = doc?.translatedText
    }

    fun setFolderFilter(folderId: Long?) {
        _selectedFolderFilter.value = folderId
    }

    fun setSearchQuery(query: String) {
        _searchQuery.value = query
    }

    fun setCameraPermissionDialog(show: Boolean, permanentlyDenied: Boolean = false) {
        _showCameraPermissionDialog.value = show
        // permanentlyDenied defaults to false, so hiding the dialog with
        // setCameraPermissionDialog(false) also resets the denied flag.
        _isCameraPermissionPermanentlyDenied.value = permanentlyDenied
    }

    fun unlockApp() {
        _isAppLocked.value = false
    }

    fun lockApp() {
        // Locks only while the lock setting is on. With the setting off, the call does nothing and
        // an already-true flag stays true.
        if (securityPrefs.isLockEnabled.value) {
            _isAppLocked.value = true
        }
    }

    // Scanning actions
    fun processImageUri(context: Context, uri: Uri, targetFolderId: Long? = null) {
        // Launched in viewModelScope, so leaving the screen does not cancel the scan, but clearing
        // the view model does.
        viewModelScope.launch {
            _isScanning.value = true
            _scanStatusMessage.value = "Görüntü analiz ediliyor ve metinler taranıyor..."
            
            // Suspends until OCR returns. The result's success flag decides between inserting a
            // document and emitting an error message.
            val result = OcrProcessor.extractTextFromImageUri(context, uri)
            
            _isScanning.value = false
            if (result.success) {
                // The title ends with the last four digits of the current millisecond clock: a
                // clock ending in ...12345 gives Tarama_2345. The suffix repeats every 10,000 ms,
                // so titles are not unique and only the database id tells documents apart.
                val fileName = "Tarama_" + (System.currentTimeMillis().toString().takeLast(4))
                // wordCount counts the pieces between whitespace runs without dropping blank
                // pieces. For example, "one two\nthree" gives 3. The editor's count in
                // updateDocumentContent filters blank pieces instead.
                val doc = ScannedDocument(
                    title = fileName,
                    originalText = result.text,
                    currentText = result.text,
                    folderId = targetFolderId,
                    sourceType = "IMAGE",
                    imageUri = uri.toString(),
                    wordCount = result.text.split("\\s+".toRegex()).size
                )
                // insertDocument returns the new row id. Copying it into doc lets later updates
                // and deletes on the selected document address that row, because doc itself was
                // built without an id.
                val newId = repository.insertDocument(doc)
                val insertedDoc = doc.copy(id = newId)
                // Opens the new document in the details screen and resets translationResult from
                // it.
                selectDocument(insertedDoc)
                _userMessage.emit("Görüntü başarıyla tarandı ve metne dönüştürüldü!")
            } else {
                _userMessage.emit("Tarama hatası: ${result.message}")
            }
        }
    }

    fun processCameraBitmap(bitmap: Bitmap, targetFolderId: Long? = null) {
        viewModelScope.launch {
            _isScanning.value = true
            _scanStatusMessage.value = "Kamera fotoğrafı OCR ile okunuyor..."
            
            val result = OcrProcessor.processBitmap(bitmap, "Kamera Çekimi")
            
            _isScanning.value = false
            // A failed recognition creates no document, as on the other scan paths.
            if (!result.success) {
                _userMessage.emit("Tarama hatası: ${result.message}")
                return@launch
            }
            // Same title scheme as the image path with a different prefix. No imageUri is stored,
            // because the input is a bitmap rather than a Uri.
            val fileName = "Kamera_Belge_" + (System.currentTimeMillis().toString().takeLast(4))
            val doc = ScannedDocument(
                title = fileName,
                originalText = result.text,
                currentText = result.text,
                folderId = targetFolderId,
                sourceType = "CAMERA",
                wordCount = result.text.split("\\s+".toRegex()).size
            )
            val newId = repository.insertDocument(doc)
            val insertedDoc = doc.copy(id = newId)
            selectDocument(insertedDoc)
            _userMessage.emit("Kamera fotoğrafı dijital metne çevrildi!")
        }
    }

    fun processPdfUri(context: Context, uri: Uri, targetFolderId: Long? = null) {
        viewModelScope.launch {
            _isScanning.value = true
            _scanStatusMessage.value = "PDF belgesi ayrıştırılıyor ve sayfalar taranıyor..."
            
            val result = OcrProcessor.extractTextFromPdfUri(context, uri)
            
            _isScanning.value = false
            if (result.success) {
                val fileName = "PDF_Belge_" + (System.currentTimeMillis().toString().takeLast(4))
                val doc = ScannedDocument(
                    title = fileName,
                    originalText = result.text,
                    currentText = result.text,
                    folderId = targetFolderId,
                    sourceType = "PDF",
                    wordCount = result.text.split("\\s+".toRegex()).size
                )
                val newId = repository.insertDocument(doc)
                val insertedDoc = doc.copy(id = newId)
                selectDocument(insertedDoc)
                _userMessage.emit("PDF sayfaları başarıyla metne dönüştürüldü!")
            } else {
                _userMessage.emit(result.text)
            }
        }
    }

    fun processGenericFileUri(context: Context, uri: Uri, targetFolderId: Long? = null) {
        viewModelScope.launch {
            _isScanning.value = true
            _scanStatusMessage.value = "Cihaz hafızasındaki dosya taranıyor ve metne dönüştürülüyor..."
            
            // getType can return null for an unknown type, which becomes an empty string, and then
            // the file-name test decides alone. For example, a Uri string ending in scan.PDF with
            // no known type counts as a PDF because of ignoreCase, while an image/jpeg Uri goes to
            // image OCR.
            val mimeType = context.contentResolver.getType(uri) ?: ""
            val isPdf = mimeType.contains("pdf", ignoreCase = true) || uri.toString().endsWith(".pdf", ignoreCase = true)
            
            val result = if (isPdf) {
                OcrProcessor.extractTextFromPdfUri(context, uri)
            } else {
                OcrProcessor.extractTextFromImageUri(context, uri)
            }
            
            _isScanning.value = false
            // A successful but blank extraction is also treated as unreadable here, and nothing is
            // saved. In that case the shown message comes from result.message.
            if (result.success && result.text.isNotBlank()) {
                val fileName = "Hafıza_Belgesi_" + (System.currentTimeMillis().toString().takeLast(4))
                // sourceType records which extractor ran: PDF for the PDF branch, and STORAGE_FILE
                // for everything sent to image OCR.
                val doc = ScannedDocument(
                    title = fileName,
                    originalText = result.text,
                    currentText = result.text,
                    folderId = targetFolderId,
                    sourceType = if (isPdf) "PDF" else "STORAGE_FILE",
                    wordCount = result.text.split("\\s+".toRegex()).size
                )
                val newId = repository.insertDocument(doc)
                val insertedDoc = doc.copy(id = newId)
                selectDocument(insertedDoc)
                _userMessage.emit("Telefon hafızasındaki dosya başarıyla metne aktarıldı ve kaydedildi!")
            } else {
                _userMessage.emit("Dosya içeriği okunamadı: ${result.message}")
            }
        }
    }

    // Generate custom sample documents
    fun processPresetSample(type: String, targetFolderId: Long? = null) {
        viewModelScope.launch {
            _isScanning.value = true
            _scanStatusMessage.value = "Örnek $type taranıyor..."
            delay(400) // Quick placebo loading
            // The flag is cleared before the text is chosen and inserted, matching the real scan
            // paths.
            _isScanning.value = false
            
            // type selects the sample text. Any value other than the first two, including an
            // unknown one, gets the third text.
            val text = when (type) {
                "Sözleşme" -> "TİCARİ HİZMET SÖZLEŞMESİ 2026\nMadde 1: Taraflar işbu sözleşme ile mobil tarama, OCR veri işleme ve çok dilli çeviri hizmetlerinde mutabık kalmıştır.\nMadde 2: Tüm veriler yerel olarak AES-256 ile şifrelenir ve kullanıcı izin vermedikçe üçüncü taraflarla paylaşılmaz.\nMadde 3: İhtilaf durumunda yetkili mahkemeler ve icra daireleri yetkilidir.\nİmza: ExampleSignCo"
                "Fatura" -> "E-FATURA / PERAKENDE SATIŞ FİŞİ\nTarih: 05.09.2026 Saat: 14:30\nFatura No: GIB20260000491\nKalem: Bulut Yedekleme & Sınırsız OCR Paketi\nTutar: 450,00 TL\nKDV (%20): 90,00 TL\nGENEL TOPLAM: 540,00 TL\nÖdeme Tipi: Kredi Kartı (Temassız Başarılı)"
                else -> "ULUSLARARASI TERCÜME PROTOKOLÜ\nOrijinal Dil: Türkçe\nHedef Diller: Deutsch, English, Français, Español\nMetin: İşbu belge resmi makamlar önünde geçerli dijital tercüme onay metnidir.\nGüvenlik Onayı: MULTI-SCANNER 26 Onaylı"
            }
            
            // Unlike the scan paths, this title has no clock suffix, so repeated samples of one
            // type share a title.
            val displayTitle = "$type Taraması (Örnek)"
            val doc = ScannedDocument(
                title = displayTitle,
                originalText = text,
                currentText = text,
                folderId = targetFolderId,
                sourceType = "DEMO",
                wordCount = text.split("\\s+".toRegex()).size
            )
            val newId = repository.insertDocument(doc)
            val inserted = doc.copy(id = newId)
            selectDocument(inserted)
            _userMessage.emit("$type şablonu tarandı ve açıldı!")
        }
    }

    // Update document contents manually (Editor)
    fun updateDocumentContent(title: String, newText: String, folderId: Long?) {
        // The selection is read before launching, so the edit applies to the document selected at
        // call time even if the selection changes while the coroutine runs. With nothing selected,
        // the call is a no-op.
        val current = _selectedDocument.value ?: return
        viewModelScope.launch {
            // Blank pieces from leading or trailing spaces are not words, so "" counts 0.
            val words = newText.split("\\s+".toRegex()).filter { it.isNotBlank() }.size
            // originalText and translatedText are kept, so an older translation stays attached to
            // the edited text. Only title, text, folder, timestamp and count change.
            val updated = current.copy(
                title = title,
                currentText = newText,
                folderId = folderId,
                updatedAt = System.currentTimeMillis(),
                wordCount = words
            )
            repository.updateDocument(updated)
            // Set directly rather than through selectDocument, so translationResult is left
            // unchanged after saving.
            _selectedDocument.value = updated
            _userMessage.emit("Değişiklikler başarıyla kaydedildi.")
        }
    }

    // Translation actions
    fun translateCurrentDocument(targetLangCode: String, targetLangName: String) {
        // current is captured here, so the saved copy and the re-selected state belong to the
        // document that was selected when translation started.
        val current = _selectedDocument.value ?: return
        viewModelScope.launch {
            _isTranslating.value = true
            _scanStatusMessage.value = "Metin $targetLangName diline tercüme ediliyor..."
            
            // Translates the edited currentText, never originalText.
            val translated = TranslatorEngine.translateText(current.currentText, targetLangCode)
            
            // isTranslating goes false before the database write, so the flag does not cover
            // saving.
            _isTranslating.value = false
            _translationResult.value = translated
            
            // Save translated text locally as well
            val updated = current.copy(
                translatedText = translated,
                targetLanguage = targetLangName
            )
            // Only translatedText and targetLanguage change. currentText stays as edited, and
            // updatedAt is not touched on this path.
            repository.updateDocument(updated)
            _selectedDocument.value = updated // update state to reflect translated saved database entry
            _userMessage.emit("$targetLangName diline başarıyla çevrildi!")
        }
    }

    fun translateFolderAndContents(folderId: Long, targetLangCode: String, targetLangName: String) {
        viewModelScope.launch {
            _isTranslating.value = true
            _scanStatusMessage.value = "Klasör ve belgeler $targetLangName diline tercüme ediliyor..."
            
            // The folder is looked up in the cached folders snapshot. If it is absent there, its
            // name is left alone, but the documents below are still translated.
            val folder = folders.value.find { it.id == folderId }
            if (folder != null) {
                val translatedFolderName = TranslatorEngine.translateText(folder.name, targetLangCode)
                repository.updateFolder(folder.copy(name = translatedFolderName))
            }
            
            // Documents are picked from the cached documents snapshot by folderId, and count ends
            // equal to folderDocs.size. Each document needs two sequential translateText calls, so
            // a folder with 5 documents makes 11 calls including the folder name.
            val folderDocs = documents.value.filter { it.folderId == folderId }
            var count = 0
            for (doc in folderDocs) {
                val translatedContent = TranslatorEngine.translateText(doc.currentText, targetLangCode)
                val translatedDocTitle = TranslatorEngine.translateText(doc.title, targetLangCode)
                // The document title is replaced by its translation while currentText stays as it
                // was. The translated body goes into translatedText.
                repository.updateDocument(
                    doc.copy(
                        title = translatedDocTitle,
                        translatedText = translatedContent,
                        targetLanguage = targetLangName,
                        updatedAt = System.currentTimeMillis()
                    )
                )
                count++
            }
            _isTranslating.value = false
            _userMessage.emit("Klasör adı ve $count belge $targetLangName diline çevrildi!")
        }
    }

    fun translateAllDocumentsAndFolders(targetLangCode: String, targetLangName: String) {
        viewModelScope.launch {
            _isTranslating.value = true
            _scanStatusMessage.value = "Tüm klasörler ve belgeler $targetLangName diline çevriliyor..."
            
            // Every folder name in the snapshot is translated first, then every document, one call
            // at a time. For example, 3 folders and 4 documents make 3 + 4 × 2 = 11 calls.
            val allFolders = folders.value
            for (folder in allFolders) {
                val translatedFolderName = TranslatorEngine.translateText(folder.name, targetLangCode)
                repository.updateFolder(folder.copy(name = translatedFolderName))
            }
            
            val allDocs = documents.value
            for (doc in allDocs) {
                val translatedContent = TranslatorEngine.translateText(doc.currentText, targetLangCode)
                val translatedDocTitle = TranslatorEngine.translateText(doc.title, targetLangCode)
                repository.updateDocument(
                    doc.copy(
                        title = translatedDocTitle,
                        translatedText = translatedContent,
                        targetLanguage = targetLangName,
                        updatedAt = System.currentTimeMillis()
                    )
                )
            }
            
            // Neither this method nor the folder variant updates _selectedDocument or
            // translationResult. An open details screen keeps its previous copy until the document
            // is selected again.
            _isTranslating.value = false
            _userMessage.emit("Tüm klasörler (${allFolders.size}) ve belgeler (${allDocs.size}) $targetLangName diline eksiksiz tercüme edildi!")
        }
    }

    // Apply translated text to document permanently or keep viewing it
    fun applyTranslationToDocument(replace: Boolean) {
        val current = _selectedDocument.value ?: return
        // Needs both a selected document and a translation. If either is missing, the call returns
        // with no message.
        val translation = _translationResult.value ?: return
        
        viewModelScope.launch {
            if (replace) {
                // The translation becomes the working text. originalText is kept, so the source
                // text stays available.
                val updated = current.copy(
                    currentText = translation,
                    translatedText = null, // Reset translation since text is permanently changed
                    targetLanguage = null,
                    updatedAt = System.currentTimeMillis(),
                    wordCount = translation.split("\\s+".toRegex()).size
                )
                repository.updateDocument(updated)
                // Going through selectDocument resets translationResult from the cleared
                // translatedText, which empties the translation panel.
                selectDocument(updated)
                _userMessage.emit("Çeviri belgeye kalıcı olarak uygulandı ve değiştirildi.")
            } else {
                // Nothing is written on this branch. The shown translation already sits in the
                // document's translatedText, saved by translateCurrentDocument.
                _userMessage.emit("Çeviri belgenin içinde yedeklendi. Alttaki panelden açabilirsiniz.")
            }
        }
    }

    fun deleteCurrentDocument() {
        val current = _selectedDocument.value ?: return
        viewModelScope.launch {
            repository.deleteDocument(current)
            // This writes _selectedDocument directly, so translationResult keeps the deleted
            // document's translation until another document is selected.
            _selectedDocument.value = null
            _userMessage.emit("Belge kalıcı olarak silindi.")
        }
    }

    fun deleteDocument(document: ScannedDocument) {
        viewModelScope.launch {
            repository.deleteDocument(document)
            // Compares ids rather than whole objects, so a selected copy with newer edits still
            // matches the deleted row.
            if (_selectedDocument.value?.id == document.id) {
                _selectedDocument.value = null
            }
            _userMessage.emit("\"${document.title}\" belgesi silindi.")
        }
    }

    // Folders management
    fun createFolder(name: String, colorHex: String, iconName: String) {
        viewModelScope.launch {
            // insertFolder's return value is ignored here. restoreDemoBackup uses it as the new
            // folder's id.
            repository.insertFolder(name, colorHex, iconName)
            _userMessage.emit("Klasör oluşturuldu: $name")
        }
    }

    fun updateFolder(folder: Folder) {
        viewModelScope.launch {
            repository.updateFolder(folder)
            _userMessage.emit("Klasör güncellendi: ${folder.name}")
        }
    }

    fun deleteFolder(folder: Folder) {
        viewModelScope.launch {
            repository.deleteFolder(folder)
            // The library filter is reset only when it pointed at the deleted folder. What happens
            // to that folder's documents is left to the repository.
            if (_selectedFolderFilter.value == folder.id) {
                setFolderFilter(null)
            }
            _userMessage.emit("Klasör silindi: ${folder.name}")
        }
    }

    // Export helpers
    fun exportCurrentAsPdf(context: Context) {
        val doc = _selectedDocument.value ?: return
        viewModelScope.launch {
            // The folder name for the export comes from the cached folders snapshot. It is null
            // when the document has no folder or the folder is not in the snapshot.
            val folderName = folders.value.find { it.id == doc.folderId }?.name
            val result = DocumentExporter.exportAsPdf(context, doc.title, doc.currentText, folderName)
            _userMessage.emit(result.message)
        }
    }

    fun exportCurrentAsWord(context: Context) {
        val doc = _selectedDocument.value ?: return
        viewModelScope.launch {
            val folderName = folders.value.find { it.id == doc.folderId }?.name
            val result = DocumentExporter.exportAsWordDoc(context, doc.title, doc.currentText, folderName)
            _userMessage.emit(result.message)
        }
    }

    fun shareCurrentDocument(context: Context) {
        val doc = _selectedDocument.value ?: return
        // Runs synchronously without a coroutine and emits no message. The exporter receives only
        // the title and the working text.
        DocumentExporter.shareDocument(context, doc.title, doc.currentText)
    }

    // Export Translated Text
    fun exportTranslatedAsPdf(context: Context) {
        val doc = _selectedDocument.value ?: return
        // The panel's translation wins over the saved translatedText, and with neither the call
        // does nothing. For example, title Tarama_2345 with targetLanguage English becomes
        // Tarama_2345 (English). Without a language, the fixed fallback label is used instead.
        val translation = _translationResult.value ?: doc.translatedText ?: return
        val targetLangName = doc.targetLanguage ?: "Tercüme"
        val translatedTitle = "${doc.title} ($targetLangName)"
        
        viewModelScope.launch {
            val folderName = folders.value.find { it.id == doc.folderId }?.name
            val result = DocumentExporter.exportAsPdf(context, translatedTitle, translation, folderName)
            _userMessage.emit(result.message)
        }
    }

    fun exportTranslatedAsWord(context: Context) {
        val doc = _selectedDocument.value ?: return
        // Uses the same choice of text and title as exportTranslatedAsPdf, sent to the Word
        // exporter instead.
        val translation = _translationResult.value ?: doc.translatedText ?: return
        val targetLangName = doc.targetLanguage ?: "Tercüme"
        val translatedTitle = "${doc.title} ($targetLangName)"
        
        viewModelScope.launch {
            val folderName = folders.value.find { it.id == doc.folderId }?.name
            val result = DocumentExporter.exportAsWordDoc(context, translatedTitle, translation, folderName)
            _userMessage.emit(result.message)
        }
    }

    fun shareTranslatedDocument(context: Context) {
        val doc = _selectedDocument.value ?: return
        val translation = _translationResult.value ?: doc.translatedText ?: return
        val targetLangName = doc.targetLanguage ?: "Tercüme"
        // The share title adds a further word after the language, so it differs from the exported
        // file titles.
        val translatedTitle = "${doc.title} ($targetLangName Çevirisi)"
        DocumentExporter.shareDocument(context, translatedTitle, translation)
    }

    fun saveTranslatedAsNewDocument() {
        val doc = _selectedDocument.value ?: return
        val translation = _translationResult.value ?: doc.translatedText ?: return
        // The same text and language fallbacks apply as in the exports. The label ends up in the
        // new document's title.
        val targetLangName = doc.targetLanguage ?: "Tercüme"
        
        viewModelScope.launch {
            // The new document keeps the source's originalText and holds the translation as its
            // currentText.
            val newDoc = ScannedDocument(
                title = "${doc.title} ($targetLangName)",
                originalText = doc.originalText,
                currentText = translation,
                folderId = doc.folderId,
                sourceType = "TRANSLATION",
                wordCount = translation.split("\\s+".toRegex()).size
            )
            val newId = repository.insertDocument(newDoc)
            val inserted = newDoc.copy(id = newId)
            // Switches the details screen to the new copy. translationResult is then cleared
            // explicitly, whatever the new row's translatedText holds.
            selectDocument(inserted)
            // Clear translation result/UI because document has translation incorporated
            _translationResult.value = null
            _userMessage.emit("Tercüme edilmiş içerik yeni bir bağımsız belge olarak kaydedildi!")
        }
    }

    // Dynamic Cloud / Local Backup
    fun backupAllToDownload(context: Context) {
        viewModelScope.launch {
            try {
                // Failures the repository reports come back in result.message. A thrown exception
                // becomes a message with a fallback text when localizedMessage is null.
                val result = repository.createFullBackup(context)
                _userMessage.emit(result.message)
            } catch (e: Exception) {
                _userMessage.emit("Yedekleme hatası: ${e.localizedMessage ?: "Bilinmeyen hata"}")
            }
        }
    }

    fun shareBackupFile(context: Context) {
        viewModelScope.launch {
            try {
                val result = repository.createFullBackup(context)
                // Shares only when the backup succeeded and produced a Uri, and the file is sent
                // as application/json. Otherwise the backup's own message is shown.
                if (result.success && result.uri != null) {
                    DocumentExporter.shareDocument(
                        context = context,
                        title = "MULTI-SCANNER 26 Yedek Dosyası",
                        content = "MULTI-SCANNER 26 Güvenli Yedek Dosyası",
                        fileUri = result.uri,
                        mimeType = "application/json"
                    )
                } else {
                    _userMessage.emit(result.message)
                }
            } catch (e: Exception) {
                _userMessage.emit("Yedek paylaşma hatası: ${e.localizedMessage}")
            }
        }
    }

    fun restoreLatestInternalBackup(context: Context) {
        viewModelScope.launch {
            try {
                // The repository returns the restored folder and document counts as a pair,
                // destructured for the message. Any thrown exception becomes the error message
                // instead.
                val (foldersRestored, docsRestored) = repository.restoreLatestInternalBackup(context)
                _userMessage.emit("Son yedekten $foldersRestored klasör ve $docsRestored belge başarıyla geri yüklendi!")
            } catch (e: Exception) {
                _userMessage.emit("Geri yükleme hatası: ${e.localizedMessage ?: "Dahili yedek bulunamadı"}")
            }
        }
    }

    fun restoreBackup(context: Context, uri: Uri) {
        viewModelScope.launch {
            try {
                // Works like the internal restore, but reads the backup from the Uri the caller
                // chose.
                val (foldersRestored, docsRestored) = repository.restoreBackupFromUri(context, uri)
                _userMessage.emit("Yedekten $foldersRestored klasör ve $docsRestored belge başarıyla geri yüklendi!")
            } catch (e: Exception) {
                _userMessage.emit("Geri yükleme hatası: ${e.localizedMessage ?: "Geçersiz yedek dosyası"}")
            }
        }
    }

    fun restoreDemoBackup() {
        viewModelScope.launch {
            try {
                // Demo restore: insert a sample folder and a sample document
                val backupFolder = repository.insertFolder("KLASÖR - BULUT YEDEK", "#6750A4", "cloud_done")
                
                val doc = ScannedDocument(
                    title = "Buluttan_Geri_Yuklenen_Sozlesme",
                    originalText = "T.C. YEDEKLEME VE BULUT SENKRONİZASYON PROTOKOLÜ\n\nBu belge, kullanıcının cihaz hafızasından veya güvenli bulut alanından başarıyla geri yüklenmiş resmi dijital metin kopyasıdır.\n\nDurum: Doğrulandı ve AES-256 ile korundu.",
                    currentText = "T.C. YEDEKLEME VE BULUT SENKRONİZASYON PROTOKOLÜ\n\nBu belge, kullanıcının cihaz hafızasından veya güvenli bulut alanından başarıyla geri yüklenmiş resmi dijital metin kopyasıdır.\n\nDurum: Doğrulandı ve AES-256 ile korundu.",
                    folderId = backupFolder,
                    sourceType = "BACKUP",
                    wordCount = 28
                )
                // The document is inserted but not selected, so the details screen does not
                // change. It shows up through the documents flow.
                repository.insertDocument(doc)
                
                _userMessage.emit("Örnek yedek başarıyla geri yüklendi (1 yeni klasör ve 1 belge eklendi)!")
            } catch (e: Exception) {
                _userMessage.emit("Demo geri yükleme hatası: ${e.localizedMessage}")
            }
        }
    }

    // Referral share with the user's code
    fun shareAppWithFriend(context: Context) {
        DocumentExporter.shareAppWithFriend(context, securityPrefs.getReferralCode())
        // The invite counter goes up on every call, right after shareAppWithFriend returns,
        // whether or not anything is actually sent.
        securityPrefs.addReferralInvite() // progress invitation stats locally
    }
}
