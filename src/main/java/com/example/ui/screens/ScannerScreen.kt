/*
 * Shows the scanner tab: a target-folder picker, five ways to start a scan and a progress card.
 * The chosen folder id lives in saveable local state and is handed to every scan call. The four
 * launchers are registered up front, as the activity-result API requires, and each forwards a
 * non-null result to its own view model path. The preset sample cards call the view model
 * directly. isScanning and scanStatusMessage drive only the progress card; all scan work and the
 * folder list belong to the view model.
 */
package com.example.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.example.ui.MainViewModel

/**
 * Scanner tab: every scan path of the view model. Each scan goes to the folder chosen at the top
 * (or to none) and, once saved, opens the new document in the detail screen.
 */
@Composable
fun ScannerScreen(viewModel: MainViewModel) {
    val context = LocalContext.current
    // The folder list is a flow, so chips appear or vanish as folders are added or deleted
    // elsewhere.
    val folders by viewModel.folders.collectAsState()
    val isScanning by viewModel.isScanning.collectAsState()
    val scanStatusMessage by viewModel.scanStatusMessage.collectAsState()

    // null means "no folder" (uncategorized); kept across configuration changes.
    var targetFolderId by rememberSaveable { mutableStateOf<Long?>(null) }

    // Each picker hands the chosen Uri to its scan path; a cancelled picker returns null.
    val imageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { viewModel.processImageUri(context, it, targetFolderId) }
    }
    // The PDF and file pickers share the OpenDocument contract but need separate launchers,
    // because each launcher is bound to one result callback.
    val pdfLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { viewModel.processPdfUri(context, it, targetFolderId) }
    }
    val fileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { viewModel.processGenericFileUri(context, it, targetFolderId) }
    }
    // TakePicturePreview returns a small in-memory Bitmap and writes no file, so the camera path
    // takes a Bitmap, not a Uri. targetFolderId is read when the result arrives, so it is the
    // folder selected at that moment.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        bitmap?.let { viewModel.processCameraBitmap(it, targetFolderId) }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            text = "Belge Tara",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onBackground
        )

        // Progress of the running scan, with the step the view model reports.
        if (isScanning) {
            // Shown only while isScanning is true; scanStatusMessage is drawn as-is, so an empty
            // message leaves only the spinner.
            Card(
                modifier = Modifier.fillMaxWidth().testTag("scanner_progress"),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
            ) {
                Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 3.dp)
                    Spacer(modifier = Modifier.width(12.dp))
                    Text(scanStatusMessage, color = MaterialTheme.colorScheme.onPrimaryContainer)
                }
            }
        }

        // Target folder picker: "Klasörsüz" or one of the folders.
        Text("Hedef Klasör", style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The "Klasörsüz" chip and the folder chips form one radio-like group: exactly one is
        // selected, because targetFolderId is either null or a single id.
        LazyRow(modifier = Modifier.testTag("scanner_folder_picker"), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                FilterChip(
                    selected = targetFolderId == null,
                    onClick = { targetFolderId = null },
                    label = { Text("Klasörsüz") }
                )
            }
            // LazyRow keys must be unique, so two folders with the same id would make the row
            // throw; the keys also keep chips stable when folders are reordered.
            items(folders, key = { it.id }) { folder ->
                FilterChip(
                    selected = targetFolderId == folder.id,
                    onClick = { targetFolderId = folder.id },
                    label = { Text(folder.name) }
                )
            }
        }

        // Sources on the device
        Text("Kaynak Seçin", style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        ScanSourceCard(Icons.Default.CameraAlt, "Kamera ile Tara", "Belgenin fotoğrafını çekin", "scan_camera") {
            // Without the permission, MainApp's dialog asks for it; the photo is taken on the next tap.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                // TakePicturePreview takes no input, hence the null argument.
                cameraLauncher.launch(null)
            } else {
                viewModel.setCameraPermissionDialog(true)
            }
        }
        ScanSourceCard(Icons.Default.Image, "Galeriden Görsel", "Fotoğraftaki yazıyı metne çevirin", "scan_image") {
            imageLauncher.launch("image/*")
        }
        ScanSourceCard(Icons.Default.PictureAsPdf, "PDF Belgesi", "PDF sayfalarını metne dönüştürün", "scan_pdf") {
            // OpenDocument takes an array of MIME types; this one lists PDF only.
            pdfLauncher.launch(arrayOf("application/pdf"))
        }
        ScanSourceCard(Icons.Default.Description, "Hafızadan Dosya", "Cihazdaki herhangi bir dosyayı okuyun", "scan_file") {
            fileLauncher.launch(arrayOf("*/*"))
        }

        // Preset samples: the view model knows these three types.
        Text("Örnek Belgeler", style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The type string serves three roles: it is the label, the value passed to
            // processPresetSample and part of the test tag, for example "sample_Fatura". Renaming
            // one therefore changes all three.
            listOf(
                "Sözleşme" to Icons.Default.Gavel,
                "Fatura" to Icons.Default.Receipt,
                "Tercüme" to Icons.Default.Translate
            ).forEach { (type, icon) ->
                OutlinedCard(
                    onClick = { viewModel.processPresetSample(type, targetFolderId) },
                    modifier = Modifier.weight(1f).testTag("sample_$type")
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                        Text(type, style = MaterialTheme.typography.labelLarge)
                    }
                }
            }
        }
    }
}

/** One tappable source row: icon, title and a short hint. */
@Composable
private fun ScanSourceCard(icon: ImageVector, title: String, hint: String, tag: String, onClick: () -> Unit) {
    // The whole card is the click target, and the tag goes on the card so tests can click it.
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().testTag(tag),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Spacer(modifier = Modifier.width(16.dp))
            Column {
                Text(title, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(hint, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
