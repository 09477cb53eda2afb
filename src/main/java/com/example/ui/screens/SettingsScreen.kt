/*
 * Shows the settings screen in four sections. Most controls write straight to securityPrefs and
 * then queue a confirmation with notify, which emits on the view model's message flow. A
 * LaunchedEffect listens to that same flow to reload the backup summary and the restore-latest
 * flag. Typing state is held in remember and seeded once from the preferences. Backup and restore
 * actions go to view model methods, and a file picker feeds restoreBackup. SettingsSection and
 * SettingsSwitchRow give each section and each toggle the same card and row layout.
 */
package com.example.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.ui.MainViewModel
import com.example.ui.theme.AmberPrimary
import com.example.ui.theme.EmeraldPrimary
import com.example.ui.theme.PurplePrimary
import com.example.ui.theme.RosePrimary
import com.example.ui.theme.SapphirePrimary
import com.example.ui.theme.parseHexColor
import kotlinx.coroutines.launch

/**
 * Security, appearance, cloud sync and backup settings. Preference changes take effect at once:
 * MainActivity collects the theme flows and MainApp the lock flag.
 */
@Composable
fun SettingsScreen(viewModel: MainViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val prefs = viewModel.securityPrefs

    val isLockEnabled by prefs.isLockEnabled.collectAsState()
    val isBiometricEnabled by prefs.isBiometricEnabled.collectAsState()
    val themeMode by prefs.themeMode.collectAsState()
    val customHex by prefs.customColorHex.collectAsState()
    val cloudSyncEnabled by prefs.cloudSyncEnabled.collectAsState()

    // question and hexInput are seeded once from the preferences when the screen enters
    // composition. Later changes to the stored values do not overwrite what is in these fields,
    // except that a preset colour sets hexInput itself.
    var newPin by remember { mutableStateOf("") }
    var question by remember { mutableStateOf(prefs.getSecurityQuestion()) }
    var answer by remember { mutableStateOf("") }
    var hexInput by remember { mutableStateOf(customHex) }
    var backupSummary by remember { mutableStateOf("") }
    var hasBackup by remember { mutableStateOf(false) }

    // The preference setters emit no message of their own, so the screen sends its confirmation
    // through the view model's snackbar channel, as the ui/ extension functions do.
    fun notify(message: String) {
        // Emitting is done in a coroutine on the screen's scope, so a click handler never blocks.
        // If the screen leaves before the emit completes, the scope's cancellation drops the
        // message.
        scope.launch { viewModel._userMessage.emit(message) }
    }

    // Every backup and restore action ends with a message, so the summary (and whether a latest
    // backup exists) is read again after each one.
    LaunchedEffect(Unit) {
        // Both values are written to Compose state from the effect's coroutine, so the summary
        // text and the restore-latest button's enabled flag recompose together.
        suspend fun refreshBackupInfo() {
            backupSummary = viewModel.repository.getInternalBackupSummary(context)
            hasBackup = viewModel.repository.hasInternalBackup(context)
        }
        refreshBackupInfo()
        // collect never finishes on its own, so this effect lives as long as the screen. Any
        // message triggers a reload, including theme and PIN confirmations, not only backup ones.
        viewModel.userMessage.collect { refreshBackupInfo() }
    }

    // The chosen file goes to restoreBackup, which accepts the object and the plain-array forms.
    val restoreFileLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
        onResult = { uri -> if (uri != null) viewModel.restoreBackup(context, uri) }
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text("Ayarlar", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onBackground)

        SettingsSection(title = "Güvenlik", icon = Icons.Default.Security) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Email, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(18.dp))
                Spacer(modifier = Modifier.width(8.dp))
                Text(prefs.getUserEmail(), style = MaterialTheme.typography.bodyMedium, modifier = Modifier.testTag("settings_user_email"))
            }
            // The preference is written first and the confirmation queued after it, so by the time
            // the message is collected the switch already reflects the new value.
            SettingsSwitchRow("Uygulama Kilidi", "Açılışta PIN ile kilitle", isLockEnabled, "settings_lock_switch") {
                prefs.setLockEnabled(it)
                notify(if (it) "Uygulama kilidi etkinleştirildi." else "Uygulama kilidi kapatıldı.")
            }
            SettingsSwitchRow("Biyometrik Kilit Açma", "Parmak izi veya yüz ile aç", isBiometricEnabled, "settings_biometric_switch") {
                prefs.setBiometricEnabled(it)
                notify(if (it) "Biyometrik kilit açma etkinleştirildi." else "Biyometrik kilit açma kapatıldı.")
            }
            HorizontalDivider()
            // The value is saved exactly as typed. Only an all-blank PIN is refused, so " 12" is
            // stored with its space.
            OutlinedTextField(
                value = newPin,
                onValueChange = { newPin = it },
                label = { Text("Yeni PIN Kodu") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                modifier = Modifier.fillMaxWidth().testTag("settings_new_pin_field")
            )
            // A blank PIN could never be typed on the lock screen, so the button waits for one.
            Button(
                onClick = {
                    prefs.setPinCode(newPin)
                    newPin = ""
                    notify("PIN kodu güncellendi.")
                },
                enabled = newPin.isNotBlank(),
                modifier = Modifier.fillMaxWidth().testTag("settings_change_pin_button")
            ) { Text("PIN'i Değiştir") }
            HorizontalDivider()
            // The question is trimmed when saved. The answer is passed untrimmed, because the
            // preferences normalise it themselves.
            OutlinedTextField(
                value = question,
                onValueChange = { question = it },
                label = { Text("Güvenlik Sorusu") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("settings_question_field")
            )
            OutlinedTextField(
                value = answer,
                onValueChange = { answer = it },
                label = { Text("Güvenlik Cevabı") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("settings_answer_field")
            )
            Button(
                onClick = {
                    // The preferences store the answer trimmed and lowercased.
                    prefs.setSecurityQuestionAndAnswer(question.trim(), answer)
                    answer = ""
                    notify("Güvenlik sorusu ve cevabı kaydedildi.")
                },
                enabled = question.isNotBlank() && answer.isNotBlank(),
                modifier = Modifier.fillMaxWidth().testTag("settings_save_question_button")
            ) { Text("Soruyu ve Cevabı Kaydet") }
            HorizontalDivider()
            // lockApp only locks while the lock is on, so the button is enabled only then.
            OutlinedButton(
                onClick = { viewModel.lockApp() },
                enabled = isLockEnabled,
                modifier = Modifier.fillMaxWidth().testTag("settings_lock_now_button")
            ) { Text("Şimdi Kilitle") }
        }

        SettingsSection(title = "Görünüm", icon = Icons.Default.Palette) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The mode keys must match the strings stored by setThemeMode, since the selected
                // chip is found by plain equality; they also form the test tags, such as
                // "theme_DARK".
                listOf("SYSTEM" to "Sistem", "LIGHT" to "Açık", "DARK" to "Koyu").forEach { (mode, label) ->
                    FilterChip(
                        selected = themeMode == mode,
                        onClick = {
                            prefs.setThemeMode(mode)
                            notify("Tema güncellendi: $label")
                        },
                        label = { Text(label) },
                        modifier = Modifier.testTag("theme_$mode")
                    )
                }
            }
            // Preset seed colours from the palette; a custom hex can be typed below.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // Each preset's hex drops the alpha byte and prints six upper-case digits. ARGB
                // 0xFF112233 masks to 0x112233 and becomes "#112233". The same string is stored,
                // compared for the thick border and used in the test tag.
                listOf(PurplePrimary, EmeraldPrimary, SapphirePrimary, AmberPrimary, RosePrimary).forEach { color ->
                    val hex = String.format("#%06X", color.toArgb() and 0xFFFFFF)
                    // The border is 3 dp on the preset whose hex equals the stored colour,
                    // ignoring case and surrounding spaces. A typed custom colour that matches no
                    // preset leaves every preset at 1 dp.
                    Box(
                        modifier = Modifier
                            .size(32.dp)
                            .background(color, CircleShape)
                            .border(
                                width = if (hex.equals(customHex.trim(), ignoreCase = true)) 3.dp else 1.dp,
                                color = MaterialTheme.colorScheme.outline,
                                shape = CircleShape
                            )
                            .clickable {
                                // Setting hexInput here keeps the text field in step with the
                                // tapped preset, since the field is not re-read from the
                                // preferences.
                                hexInput = hex
                                prefs.setCustomColorHex(hex)
                                notify("Tema rengi güncellendi: $hex")
                            }
                            .testTag("color_preset_$hex")
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Typing only edits local text; nothing is stored until Uygula is pressed.
                OutlinedTextField(
                    value = hexInput,
                    onValueChange = { hexInput = it },
                    label = { Text("Özel Renk (HEX)") },
                    singleLine = true,
                    modifier = Modifier.weight(1f).testTag("settings_color_hex_field")
                )
                Spacer(modifier = Modifier.width(8.dp))
                // An invalid value is still saved, trimmed, so only the message differs between
                // the two cases. Color.Unspecified is the sentinel fallback for that check.
                Button(
                    onClick = {
                        // The theme reads the hex with parseHexColor, which keeps the default colour
                        // for a malformed one; the message says so.
                        val isValid = parseHexColor(hexInput, Color.Unspecified) != Color.Unspecified
                        prefs.setCustomColorHex(hexInput.trim())
                        notify(if (isValid) "Tema rengi güncellendi: ${hexInput.trim()}" else "Geçersiz renk kodu, varsayılan renk kullanılıyor.")
                    },
                    modifier = Modifier.testTag("settings_color_apply_button")
                ) { Text("Uygula") }
            }
        }

        SettingsSection(title = "Bulut", icon = Icons.Default.Cloud) {
            SettingsSwitchRow("Bulut Senkronizasyonu", "Belgeleri bulutla eşitle", cloudSyncEnabled, "settings_cloud_sync_switch") {
                prefs.setCloudSyncEnabled(it)
                notify(if (it) "Bulut senkronizasyonu açıldı." else "Bulut senkronizasyonu kapatıldı.")
            }
        }

        SettingsSection(title = "Yedekleme ve Geri Yükleme", icon = Icons.Default.Backup) {
            Text(
                backupSummary,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.testTag("backup_summary")
            )
            // Backups go through the view model. Their outcome arrives as a message, which in turn
            // refreshes the summary above.
            Button(onClick = { viewModel.backupAllToDownload(context) }, modifier = Modifier.fillMaxWidth().testTag("backup_now_button")) {
                Text("Şimdi Yedekle")
            }
            OutlinedButton(onClick = { viewModel.shareBackupFile(context) }, modifier = Modifier.fillMaxWidth().testTag("backup_share_button")) {
                Text("Yedeği Paylaş")
            }
            // Disabled until hasInternalBackup has reported a backup, which happens on entry and
            // after each message.
            Button(
                onClick = { viewModel.restoreLatestInternalBackup(context) },
                enabled = hasBackup,
                modifier = Modifier.fillMaxWidth().testTag("restore_latest_button")
            ) { Text("Son Yedeği Geri Yükle") }
            // The picker lists only JSON files. A cancelled pick gives a null Uri, and the result
            // callback ignores it.
            OutlinedButton(
                onClick = { restoreFileLauncher.launch(arrayOf("application/json")) },
                modifier = Modifier.fillMaxWidth().testTag("restore_file_button")
            ) { Text("JSON Dosyasından Geri Yükle") }
            // Needs no Context, unlike the other restore paths.
            OutlinedButton(onClick = { viewModel.restoreDemoBackup() }, modifier = Modifier.fillMaxWidth().testTag("restore_demo_button")) {
                Text("Örnek Yedeği Geri Yükle")
            }
        }
    }
}

/**
 * Wraps a section's rows in a Column spaced 10 dp. The content lambda runs in ColumnScope, so
 * sections can use Column-only modifiers.
 */
@Composable
private fun SettingsSection(title: String, icon: ImageVector, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                Spacer(modifier = Modifier.width(8.dp))
                Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
            }
            content()
        }
    }
}

/** The whole row toggles, so the label and the switch act as one control. */
@Composable
private fun SettingsSwitchRow(title: String, subtitle: String, checked: Boolean, tag: String, onCheckedChange: (Boolean) -> Unit) {
    // toggleable calls onCheckedChange with the negation of checked, so the parent decides the new
    // state and writes it to the preferences. The row redraws only when the collected flow
    // reflects that write.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
            .testTag(tag),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurface)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // With a null onCheckedChange the Switch only displays the state and does not take clicks
        // itself, so a tap anywhere on the row, the switch included, toggles once.
        Switch(checked = checked, onCheckedChange = null)
    }
}
