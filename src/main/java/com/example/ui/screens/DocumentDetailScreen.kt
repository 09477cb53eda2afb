/*
 * Shows one stored document as an editable form with title, folder and text, plus actions to
 * delete, export, share and translate it. Edits stay in local state until Kaydet passes them to
 * the view model. The export, share and delete calls pass only a context or nothing at all, so
 * they act on whatever document the view model holds rather than on unsaved edits. A translation
 * starts from a language picker and runs in the view model. Its result appears in a card through
 * translationResult, with actions to replace, append, save as a new document, export or share.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.ScannedDocument
import com.example.ui.MainViewModel
import com.example.ui.applyTranslationToDocument
import kotlinx.coroutines.launch

/**
 * FlowRow needs the ExperimentalLayoutApi opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DocumentDetailScreen(document: ScannedDocument, viewModel: MainViewModel, onClose: () -> Unit) {
    // The exports and shares receive this context, because they need an Android Context.
    val context = LocalContext.current
    // Appending the translation is a suspend extension, so it runs in this screen's scope.
    val scope = rememberCoroutineScope()
    // Collected here also because the exports look the folder name up in folders.value.
    val folders by viewModel.folders.collectAsState()
    // Null while no translation is shown; once it is set, the translation card below appears.
    val translation by viewModel.translationResult.collectAsState()
    // While this is true, the translate button is disabled and a progress bar shows, so a second
    // translation cannot start from this screen.
    val isTranslating by viewModel.isTranslating.collectAsState()

    // The editor starts from the stored values and starts again when they change (a save, a
    // replaced text, another document).
    var title by remember(document.id, document.title) { mutableStateOf(document.title) }
    // Also keyed on currentText, so replacing or appending a translation refreshes the field and
    // drops any unsaved typing.
    var text by remember(document.id, document.currentText) { mutableStateOf(document.currentText) }
    // null means the document has no folder; the menu's first entry sets the choice back to null.
    var folderId by remember(document.id, document.folderId) { mutableStateOf(document.folderId) }
    // These toggles are not keyed and start closed, so they survive changes to the document.
    var folderMenuOpen by remember { mutableStateOf(false) }
    var languagePickerOpen by remember { mutableStateOf(false) }

    // The whole form scrolls as one column, so the text field can grow past the screen. The
    // language picker is placed outside this column and does not scroll with it.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose, modifier = Modifier.testTag("detail_close")) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Kapat")
            }
            // Shows the stored title, not the one being edited, so it changes only once a save
            // reaches the document.
            Text(
                document.title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
                maxLines = 1
            )
            // Deletes at once and acts on the view model's current document rather than on the
            // document parameter.
            IconButton(onClick = { viewModel.deleteCurrentDocument() }, modifier = Modifier.testTag("detail_delete")) {
                Icon(Icons.Default.Delete, contentDescription = "Belgeyi sil", tint = MaterialTheme.colorScheme.error)
            }
        }

        // Editor: title, folder and text, saved together.
        OutlinedTextField(
            value = title,
            onValueChange = { title = it },
            label = { Text("Başlık") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("detail_title")
        )
        // The Box gives the dropdown an anchor, so the menu opens at the folder button.
        Box {
            OutlinedButton(onClick = { folderMenuOpen = true }, modifier = Modifier.testTag("detail_folder")) {
                Icon(Icons.Default.Folder, contentDescription = null)
                // A folderId that matches no loaded folder shows the same label as null, for
                // example while folders is still empty.
                Text(folders.find { it.id == folderId }?.name ?: "Kategorisiz")
            }
            DropdownMenu(expanded = folderMenuOpen, onDismissRequest = { folderMenuOpen = false }) {
                DropdownMenuItem(text = { Text("Kategorisiz") }, onClick = { folderId = null; folderMenuOpen = false })
                // Picking a folder changes only the local choice; it is stored by Kaydet together
                // with the title and text.
                folders.forEach { folder ->
                    DropdownMenuItem(
                        text = { Text(folder.name) },
                        leadingIcon = { Icon(folderIcon(folder.iconName), contentDescription = null) },
                        onClick = { folderId = folder.id; folderMenuOpen = false }
                    )
                }
            }
        }
        // heightIn keeps at least 160 dp for the text even when it is empty, and lets the field
        // grow with longer text.
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            label = { Text("Metin") },
            modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp).testTag("detail_text")
        )
        // enabled blocks saving an empty or whitespace-only title such as "  ", while the text may
        // be empty.
        Button(
            onClick = { viewModel.updateDocumentContent(title, text, folderId) },
            enabled = title.isNotBlank(),
            modifier = Modifier.fillMaxWidth().testTag("detail_save")
        ) {
            Icon(Icons.Default.Save, contentDescription = null)
            Text("Kaydet")
        }

        // Export and share the document's text.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // These calls carry no title or text, so unsaved edits in the fields above do not
            // reach the exported file.
            OutlinedButton(onClick = { viewModel.exportCurrentAsPdf(context) }, modifier = Modifier.testTag("export_pdf")) { Text("PDF") }
            OutlinedButton(onClick = { viewModel.exportCurrentAsWord(context) }, modifier = Modifier.testTag("export_word")) { Text("Word") }
            OutlinedButton(onClick = { viewModel.shareCurrentDocument(context) }, modifier = Modifier.testTag("share_text")) {
                Icon(Icons.Default.Share, contentDescription = null)
                Text("Paylaş")
            }
        }

        HorizontalDivider()
        // Only opens the picker; the translation starts once a language is chosen.
        Button(
            onClick = { languagePickerOpen = true },
            enabled = !isTranslating,
            modifier = Modifier.fillMaxWidth().testTag("detail_translate")
        ) {
            Icon(Icons.Default.Translate, contentDescription = null)
            Text("Çevir")
        }
        if (isTranslating) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }

        // The translation shown (just made, or stored on the document) and what can be done with it.
        translation?.let { translated ->
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)) {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The document's stored target language is added in brackets, so a
                    // targetLanguage of "en" gives "Çeviri (en)"; without one the heading is just
                    // "Çeviri".
                    Text(
                        "Çeviri" + (document.targetLanguage?.let { " ($it)" } ?: ""),
                        style = MaterialTheme.typography.titleSmall,
                        color = MaterialTheme.colorScheme.onSecondaryContainer
                    )
                    Text(translated, modifier = Modifier.testTag("translation_result"), color = MaterialTheme.colorScheme.onSecondaryContainer)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Replace goes through the view model with only a flag. Append hands over
                        // the shown text and the document and suspends, so it is launched in the
                        // screen's scope.
                        OutlinedButton(onClick = { viewModel.applyTranslationToDocument(true) }, modifier = Modifier.testTag("translation_replace")) { Text("Metnin Yerine Koy") }
                        OutlinedButton(
                            onClick = { scope.launch { viewModel.applyTranslationToDocument(false, translated, document) } },
                            modifier = Modifier.testTag("translation_append")
                        ) { Text("Metne Ekle") }
                        // These act on the translation the view model keeps and take only the
                        // context, not the shown text.
                        OutlinedButton(onClick = { viewModel.saveTranslatedAsNewDocument() }, modifier = Modifier.testTag("translation_save_new")) { Text("Yeni Belge") }
                        OutlinedButton(onClick = { viewModel.exportTranslatedAsPdf(context) }, modifier = Modifier.testTag("translation_pdf")) { Text("PDF") }
                        OutlinedButton(onClick = { viewModel.exportTranslatedAsWord(context) }, modifier = Modifier.testTag("translation_word")) { Text("Word") }
                        OutlinedButton(onClick = { viewModel.shareTranslatedDocument(context) }, modifier = Modifier.testTag("translation_share")) {
                            Icon(Icons.Default.Share, contentDescription = null)
                            Text("Paylaş")
                        }
                    }
                }
            }
        }
    }

    // Drawn after the column, so the dialog sits outside the scrolling form. A pick starts the
    // translation with the language's code and name, then closes the picker before any result
    // arrives.
    if (languagePickerOpen) {
        LanguagePickerDialog(
            title = "Hedef dili seçin",
            onDismiss = { languagePickerOpen = false },
            onPick = { lang ->
                viewModel.translateCurrentDocument(lang.code, lang.name)
                languagePickerOpen = false
            }
        )
    }
}
