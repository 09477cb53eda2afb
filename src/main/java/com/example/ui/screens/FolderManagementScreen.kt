/*
 * Builds the library screen: a search box, filter chips for all, uncategorized and each folder,
 * buttons to create folders and translate, an in-place folder editor and the matching document
 * list. The filter and the query live in the view model. This screen turns them into one
 * repository Flow, rebuilt whenever either of them changes, and collects that Flow into the list.
 * The chip counts come from the full document list instead, so they stay the same while a search
 * or a filter is active. Folder edits, deletions and translations go to the view model,
 * translations only after a language is chosen in LanguagePickerDialog, which the detail screen
 * also uses.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.data.model.Folder
import com.example.data.model.ScannedDocument
import com.example.data.translation.TranslationLanguage
import com.example.data.translation.TranslatorEngine
import com.example.ui.MainViewModel
import com.example.ui.theme.parseHexColor
import kotlinx.coroutines.flow.map

/** Filter value for documents without a folder; null means all documents. */
const val UNCATEGORIZED_FILTER = -1L

// Colours and icon names offered for a folder; the icon names include those of the seeded folders.
private val folderColors = listOf("#0284C7", "#10B981", "#F59E0B", "#8B5CF6", "#6750A4", "#E11D48")
/**
 * Every name here has a case in folderIcon except "folder", which reaches the same icon through
 * the fallback.
 */
private val folderIcons = listOf("folder", "contract", "translate", "receipt", "person", "cloud_done")

/**
 * Maps a stored icon name to a Material icon; any name not listed, including "folder", gets the
 * plain folder icon.
 */
fun folderIcon(name: String): ImageVector = when (name) {
    "contract" -> Icons.Default.Description
    "translate" -> Icons.Default.Translate
    "receipt" -> Icons.Default.Receipt
    "person" -> Icons.Default.Person
    "cloud_done" -> Icons.Default.CloudDone
    else -> Icons.Default.Folder
}

@Composable
fun FolderManagementScreen(viewModel: MainViewModel, onDocSelected: (ScannedDocument) -> Unit) {
    // Used for the chips, for the folder shown on each card and for the selected folder's actions.
    val folders by viewModel.folders.collectAsState()
    // Collected here also because the folder translations read documents.value, which stays empty
    // until someone collects it.
    val allDocuments by viewModel.documents.collectAsState()
    // null shows all documents, UNCATEGORIZED_FILTER shows those without a folder, and any other
    // value shows the documents of the folder with that id.
    val folderFilter by viewModel.selectedFolderFilter.collectAsState()
    // The query is stored untrimmed so the text field shows exactly what was typed; it is trimmed
    // only for the repository search.
    val searchQuery by viewModel.searchQuery.collectAsState()
    val isTranslating by viewModel.isTranslating.collectAsState()
    // Shown under the progress bar while a translation runs.
    val statusMessage by viewModel.scanStatusMessage.collectAsState()

    // A search runs over all documents and is then narrowed to the chosen chip; without a search
    // the chip picks the repository query.
    val documents by remember(folderFilter, searchQuery) {
        val repo = viewModel.repository
        // The first matching branch wins, so a non-blank query always takes precedence over the
        // chip's own repository query.
        when {
            // For example, the query " fatura " with filter 5 searches for "fatura" and keeps only
            // hits whose folderId is 5; with UNCATEGORIZED_FILTER it keeps only hits without a
            // folder, and with null it keeps them all.
            searchQuery.isNotBlank() -> repo.searchDocuments(searchQuery.trim()).map { list ->
                list.filter { folderFilter == null || it.folderId == folderFilter || (folderFilter == UNCATEGORIZED_FILTER && it.folderId == null) }
            }
            folderFilter == null -> repo.allDocuments
            // The null case is matched above, so folderFilter is non-null in the last branch.
            folderFilter == UNCATEGORIZED_FILTER -> repo.getUncategorizedDocuments()
            else -> repo.getDocumentsByFolder(folderFilter!!)
        }
    }.collectAsState(initial = emptyList())

    // Non-null only when the filter equals a loaded folder's id; only then does the folder action
    // row appear.
    val selectedFolder = folders.find { it.id == folderFilter }
    // The folder in the editor (a new one while its id is 0) and what the language picker translates.
    var editingFolder by remember { mutableStateOf<Folder?>(null) }
    // Set by the folder's translate button, while translateAll is set by the translate-all button;
    // either one opens the language picker at the end of this function.
    var translateTarget by remember { mutableStateOf<Folder?>(null) }
    var translateAll by remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 8.dp)) {
        // Each keystroke goes to the view model, and the changed searchQuery rebuilds the
        // documents Flow.
        OutlinedTextField(
            value = searchQuery,
            onValueChange = { viewModel.setSearchQuery(it) },
            modifier = Modifier.fillMaxWidth().testTag("library_search"),
            placeholder = { Text("Başlık, metin veya çeviride ara...") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true
        )

        // Folder chips: all, uncategorized, then each folder with its document count.
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The counts use allDocuments, so every chip shows its total whatever the search.
            FilterChip(
                selected = folderFilter == null,
                onClick = { viewModel.setFolderFilter(null) },
                label = { Text("Tümü (${allDocuments.size})") },
                modifier = Modifier.testTag("chip_all")
            )
            // Counts the documents whose folderId is null.
            FilterChip(
                selected = folderFilter == UNCATEGORIZED_FILTER,
                onClick = { viewModel.setFolderFilter(UNCATEGORIZED_FILTER) },
                label = { Text("Kategorisiz (${allDocuments.count { it.folderId == null }})") },
                modifier = Modifier.testTag("chip_uncategorized")
            )
            // Each folder chip counts its own documents in allDocuments, so a folder with none
            // shows (0); its test tag carries the folder id.
            folders.forEach { folder ->
                FilterChip(
                    selected = folderFilter == folder.id,
                    onClick = { viewModel.setFolderFilter(folder.id) },
                    label = { Text("${folder.name} (${allDocuments.count { it.folderId == folder.id }})") },
                    leadingIcon = { Icon(folderIcon(folder.iconName), contentDescription = null, tint = parseHexColor(folder.colorHex)) },
                    modifier = Modifier.testTag("chip_folder_${folder.id}")
                )
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.horizontalScroll(rememberScrollState())) {
            // Opens the editor with an empty-named Folder built from its defaults; on save, the
            // editor's id 0 check sends it to createFolder.
            OutlinedButton(onClick = { editingFolder = Folder(name = "") }, modifier = Modifier.testTag("new_folder")) {
                Icon(Icons.Default.Add, contentDescription = null)
                Text("Yeni Klasör")
            }
            // Disabled while any translation runs, like the folder's own translate button.
            OutlinedButton(onClick = { translateAll = true }, enabled = !isTranslating, modifier = Modifier.testTag("translate_all")) {
                Icon(Icons.Default.Translate, contentDescription = null)
                Text("Tümünü Çevir")
            }
        }

        // Actions of the folder whose chip is selected.
        if (selectedFolder != null) {
            // The row is shown only for a selected folder, so the edit, translate and delete
            // buttons always have a real folder to act on.
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                Text(selectedFolder.name, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Passing the loaded folder keeps its id, so saving goes to updateFolder and copy
                // keeps its other fields.
                IconButton(onClick = { editingFolder = selectedFolder }) { Icon(Icons.Default.Edit, contentDescription = "Klasörü düzenle") }
                IconButton(onClick = { translateTarget = selectedFolder }, enabled = !isTranslating) { Icon(Icons.Default.Translate, contentDescription = "Klasörü çevir") }
                // Hands the loaded folder to the view model on a single tap, with no confirmation
                // step first.
                IconButton(onClick = { viewModel.deleteFolder(selectedFolder) }) { Icon(Icons.Default.Delete, contentDescription = "Klasörü sil", tint = MaterialTheme.colorScheme.error) }
            }
        }

        // Editor of a new folder (id 0) or of the selected one, shown in place under the buttons.
        editingFolder?.let { folder ->
            FolderEditor(
                folder = folder,
                onDismiss = { editingFolder = null },
                onSave = { name, color, icon ->
                    if (folder.id == 0L) viewModel.createFolder(name, color, icon)
                    else viewModel.updateFolder(folder.copy(name = name, colorHex = color, iconName = icon))
                    editingFolder = null
                }
            )
        }

        // The status message is shown only together with the progress bar, so an earlier message
        // stays hidden once translating ends.
        if (isTranslating) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth().testTag("translating_indicator"))
            Text(statusMessage, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }

        // Shown above the list, which is empty at that point too.
        if (documents.isEmpty()) {
            Box(modifier = Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                Text("Belge bulunamadı", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        LazyColumn(modifier = Modifier.fillMaxSize().testTag("document_list"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keyed by document id, so each card keeps its place and state as the list changes;
            // ids must be unique within the list, or LazyColumn throws.
            items(documents, key = { it.id }) { doc ->
                val folder = folders.find { it.id == doc.folderId }
                Card(
                    modifier = Modifier.fillMaxWidth().clickable { onDocSelected(doc) }.testTag("doc_item_${doc.id}"),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
                ) {
                    Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // A document without a folder, or whose folder is not loaded, gets the
                        // folder icon in the outline colour.
                        Icon(folderIcon(folder?.iconName ?: "folder"), contentDescription = null, tint = folder?.let { parseHexColor(it.colorHex) } ?: MaterialTheme.colorScheme.outline)
                        Spacer(Modifier.width(12.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(doc.title, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // For example, a 120-word document in folder İş translated to "en"
                            // reads "İş • 120 kelime • en"; without a target language the last
                            // part is left out.
                            Text(
                                "${folder?.name ?: "Kategorisiz"} • ${doc.wordCount} kelime" + (doc.targetLanguage?.let { " • $it" } ?: ""),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        // The button takes its own tap, so deleting does not also open the
                        // document through the card's click.
                        IconButton(onClick = { viewModel.deleteDocument(doc) }) {
                            Icon(Icons.Default.Delete, contentDescription = "Belgeyi sil", tint = MaterialTheme.colorScheme.error)
                        }
                    }
                }
            }
        }
    }

    // A folder target takes precedence over translateAll for both the title and the action;
    // picking or dismissing clears both flags, which closes the dialog.
    if (translateTarget != null || translateAll) {
        LanguagePickerDialog(
            title = translateTarget?.let { "\"${it.name}\" klasörünü çevir" } ?: "Tüm klasörleri ve belgeleri çevir",
            onDismiss = { translateTarget = null; translateAll = false },
            onPick = { lang ->
                val target = translateTarget
                if (target != null) viewModel.translateFolderAndContents(target.id, lang.code, lang.name)
                else viewModel.translateAllDocumentsAndFolders(lang.code, lang.name)
                translateTarget = null
                translateAll = false
            }
        )
    }
}

/** Name, colour and icon of a new or an existing folder. */
@Composable
private fun FolderEditor(folder: Folder, onDismiss: () -> Unit, onSave: (String, String, String) -> Unit) {
    // Keyed on the folder, so switching from one folder's editor to another's starts afresh.
    var name by remember(folder) { mutableStateOf(folder.name) }
    // Like the name, the colour and icon start from the folder's stored values.
    var color by remember(folder) { mutableStateOf(folder.colorHex) }
    var icon by remember(folder) { mutableStateOf(folder.iconName) }
    // The editor is a card inside the column rather than a dialog, so it pushes the list down
    // while it is open.
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The heading uses the same id 0 test that the caller's onSave uses to choose between
            // create and update.
            Text(if (folder.id == 0L) "Yeni Klasör" else "Klasörü Düzenle", style = MaterialTheme.typography.titleSmall)
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("Klasör adı") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("folder_name")
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The swatch whose hex equals the current colour is drawn larger, at 32 dp instead
                // of 26 dp. The match is exact string equality, so a stored colour written another
                // way enlarges none of them.
                folderColors.forEach { hex ->
                    Box(
                        modifier = Modifier.size(if (hex == color) 32.dp else 26.dp).background(parseHexColor(hex), CircleShape)
                            .clickable { color = hex }.testTag("folder_color_$hex")
                    )
                }
            }
            Row(modifier = Modifier.horizontalScroll(rememberScrollState())) {
                // The chosen icon takes the chosen colour so the row previews the folder's look,
                // while the others stay in the outline colour.
                folderIcons.forEach { iconName ->
                    IconButton(onClick = { icon = iconName }, modifier = Modifier.testTag("folder_icon_$iconName")) {
                        Icon(
                            folderIcon(iconName),
                            contentDescription = iconName,
                            tint = if (iconName == icon) parseHexColor(color) else MaterialTheme.colorScheme.outline
                        )
                    }
                }
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onDismiss) { Text("İptal") }
                // Saving trims the name, so "  Faturalar " becomes "Faturalar"; a blank name keeps
                // the button disabled.
                TextButton(onClick = { onSave(name.trim(), color, icon) }, enabled = name.isNotBlank(), modifier = Modifier.testTag("folder_save")) { Text("Kaydet") }
            }
        }
    }
}

/** One of TranslatorEngine.supportedLanguages. */
@Composable
fun LanguagePickerDialog(title: String, onDismiss: () -> Unit, onPick: (TranslationLanguage) -> Unit) {
    // There is no confirm button: a tap on a language both picks and confirms it, and the caller
    // closes the dialog in onPick.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // Languages appear in the order supportedLanguages lists them.
                TranslatorEngine.supportedLanguages.forEach { lang ->
                    TextButton(onClick = { onPick(lang) }, modifier = Modifier.fillMaxWidth().testTag("lang_${lang.code}")) {
                        // The flag emoji and the name share one full-width label, so the whole row
                        // responds to taps.
                        Text("${lang.flagEmoji} ${lang.name}", modifier = Modifier.fillMaxWidth())
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("İptal") } }
    )
}
