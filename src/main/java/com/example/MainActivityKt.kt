/*
 * Root composable that turns MainViewModel state flows into the visible screen. If the app is
 * locked and the lock is enabled, only the lock screen is drawn. Otherwise a Scaffold holds the
 * header, a bottom navigation bar (hidden while a document is open) and the footer, and its body
 * crossfades between document detail and the tab screens. Snackbar text from the view model's
 * userMessage flow is shown through a single remembered host. Camera permission moves from the
 * dialog to the activity-result launcher, and the result goes back to the view model.
 */
package com.example

import android.Manifest
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.ui.AppTab
import com.example.ui.MainViewModel
import com.example.ui.components.CameraPermissionDialog
import com.example.ui.components.PersistentFooter
import com.example.ui.components.PersistentHeader
import com.example.ui.screens.DocumentDetailScreen
import com.example.ui.screens.FolderManagementScreen
import com.example.ui.screens.ReferralScreen
import com.example.ui.screens.ScannerScreen
import com.example.ui.screens.SecurityLockScreen
import com.example.ui.screens.SettingsScreen
import kotlinx.coroutines.flow.collectLatest

/**
 * Navigation state comes from the view model; the only local state is the remembered snackbar host
 * and the permission launcher.
 */
@Composable
fun MainApp(viewModel: MainViewModel) {
    val context = LocalContext.current
    // remember keeps one SnackbarHostState across recompositions, so the host passed to the
    // Scaffold is the one the effect below posts to.
    val snackbarHostState = remember { SnackbarHostState() }

    // Each collectAsState read recomposes MainApp when its flow emits, so tab and document changes
    // reach the AnimatedContent target below.
    val currentTab by viewModel.currentTab.collectAsState()
    val selectedDocument by viewModel.selectedDocument.collectAsState()

    val isAppLocked by viewModel.isAppLocked.collectAsState()
    // The lock flag lives in securityPrefs, not the view model state; both it and isAppLocked must
    // be true before the lock screen is used.
    val isLockEnabled by viewModel.securityPrefs.isLockEnabled.collectAsState()

    val showCameraDialog by viewModel.showCameraPermissionDialog.collectAsState()
    val isCameraPermDenied by viewModel.isCameraPermissionPermanentlyDenied.collectAsState()

    // Permission Launcher for Camera
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted ->
            if (granted) {
                // On grant the dialog flag is cleared and a short toast is shown.
                viewModel.setCameraPermissionDialog(false)
                Toast.makeText(context, "Kamera izni verildi!", Toast.LENGTH_SHORT).show()
            } else {
                // On denial the dialog is set visible again with a second true argument; the
                // dialog's isDeniedPermanently value comes from
                // isCameraPermissionPermanentlyDenied.
                viewModel.setCameraPermissionDialog(true, true)
            }
        }
    )

    // Listen for user message snackbar alerts
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) starts this collection once and keeps it for the life of the
        // composition. showSnackbar suspends while a message is visible, and collectLatest cancels
        // that call when a newer message arrives, so the newer one replaces the old one rather
        // than waiting behind it.
        viewModel.userMessage.collectLatest { msg ->
            snackbarHostState.showSnackbar(msg)
        }
    }

    // The launcher and the snackbar effect are declared above this check, so they stay composed
    // while locked. The early return skips the Scaffold and the camera dialog.
    if (isAppLocked && isLockEnabled) {
        SecurityLockScreen(
            securityPrefs = viewModel.securityPrefs,
            onAuthenticated = { viewModel.unlockApp() }
        )
        return
    }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            PersistentHeader(
                isLockEnabled = isLockEnabled,
                onShareWithFriend = { viewModel.shareAppWithFriend(context) },
                onLockApp = { viewModel.setTab(AppTab.SETTINGS) }
            )
        },
        bottomBar = {
            Column(modifier = Modifier.fillMaxWidth()) {
                // The navigation bar is omitted while a document is selected, leaving the detail
                // screen's own close action as the way back; the footer below still renders.
                if (selectedDocument == null) {
                    // The outline-coloured background with 1dp top padding shows only in that top
                    // strip, drawing a thin divider line above the bar.
                    Box(modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.outline.copy(alpha = 0.4f)).padding(top = 1.dp)) {
                        NavigationBar(
                            modifier = Modifier.testTag("main_navigation_bar"),
                            containerColor = MaterialTheme.colorScheme.surface,
                            tonalElevation = 0.dp
                        ) {
                        // One colour set is built per recomposition and shared by all five items
                        // so their selected and unselected looks match.
                        val itemColors = NavigationBarItemDefaults.colors(
                            selectedIconColor = MaterialTheme.colorScheme.onPrimaryContainer,
                            selectedTextColor = MaterialTheme.colorScheme.onPrimaryContainer,
                            indicatorColor = MaterialTheme.colorScheme.primaryContainer,
                            unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                            unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        // Each item is selected when currentTab equals its tab, and clicking only
                        // calls setTab; the body below reacts through the collected currentTab.
                        NavigationBarItem(
                            modifier = Modifier.testTag("nav_item_scanner"),
                            selected = currentTab == AppTab.SCANNER,
                            onClick = { viewModel.setTab(AppTab.SCANNER) },
                            icon = { Icon(Icons.Default.CameraAlt, contentDescription = "Scanner") },
                            label = { Text("TARA", style = MaterialTheme.typography.labelSmall) },
                            colors = itemColors
                        )
                        NavigationBarItem(
                            modifier = Modifier.testTag("nav_item_documents"),
                            selected = currentTab == AppTab.DOCUMENTS,
                            onClick = { viewModel.setTab(AppTab.DOCUMENTS) },
                            icon = { Icon(Icons.Default.PictureAsPdf, contentDescription = "Saved PDFs") },
                            label = { Text("PDF'LER", style = MaterialTheme.typography.labelSmall) },
                            colors = itemColors
                        )
                        // DOCUMENTS and FOLDERS both map to FolderManagementScreen below, so these
                        // two items differ in selection highlight, not in the screen shown.
                        NavigationBarItem(
                            modifier = Modifier.testTag("nav_item_folders"),
                            selected = currentTab == AppTab.FOLDERS,
                            onClick = { viewModel.setTab(AppTab.FOLDERS) },
                            icon = { Icon(Icons.Default.Folder, contentDescription = "Whistleblower Folder") },
                            label = { Text("KLASÖR", style = MaterialTheme.typography.labelSmall) },
                            colors = itemColors
                        )
                        NavigationBarItem(
                            modifier = Modifier.testTag("nav_item_referral"),
                            selected = currentTab == AppTab.REFERRAL,
                            onClick = { viewModel.setTab(AppTab.REFERRAL) },
                            icon = { Icon(Icons.Default.QrCode, contentDescription = "Referral QR") },
                            label = { Text("REFERANS", style = MaterialTheme.typography.labelSmall) },
                            colors = itemColors
                        )
                        NavigationBarItem(
                            modifier = Modifier.testTag("nav_item_settings"),
                            selected = currentTab == AppTab.SETTINGS,
                            onClick = { viewModel.setTab(AppTab.SETTINGS) },
                            icon = { Icon(Icons.Default.Settings, contentDescription = "Security & Settings") },
                            label = { Text("AYARLAR", style = MaterialTheme.typography.labelSmall) },
                            colors = itemColors
                        )
                    }
                }
                }
                // The footer sits outside the selectedDocument check, so it appears on every
                // unlocked screen.
                PersistentFooter()
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        content = { paddingValues ->
            // Main interactive UI
            Box(modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(MaterialTheme.colorScheme.background)
            ) {
                // Both values form the target state, so a change in either one starts a crossfade.
                // A selected document takes precedence over the tab. For example, opening a
                // document on FOLDERS moves from (null, FOLDERS) to (doc, FOLDERS), and closing it
                // returns to (null, FOLDERS), the same tab. The destructured doc and tab belong to
                // the state being drawn, so the outgoing screen keeps its old values while it
                // fades.
                AnimatedContent(
                    targetState = Pair(selectedDocument, currentTab),
                    transitionSpec = {
                        fadeIn() togetherWith fadeOut()
                    },
                    label = "screen_transition"
                ) { (doc, tab) ->
                    if (doc != null) {
                        // Detail & Management Screen
                        DocumentDetailScreen(
                            document = doc,
                            viewModel = viewModel,
                            onClose = { viewModel.selectDocument(null) }
                        )
                    } else {
                        // Standard Tab Views
                        when (tab) {
                            // The scanner screen gets the whole view model and reaches camera
                            // state through it.
                            AppTab.SCANNER -> {
                                ScannerScreen(viewModel = viewModel)
                            }
                            AppTab.DOCUMENTS, AppTab.FOLDERS -> {
                                // Clicking a document sets selectedDocument, which switches this
                                // content to DocumentDetailScreen and hides the navigation bar.
                                FolderManagementScreen(
                                    viewModel = viewModel,
                                    onDocSelected = { clickedDoc ->
                                        viewModel.selectDocument(clickedDoc)
                                    }
                                )
                            }
                            // Referral and settings screens take only the view model; any
                            // navigation they trigger goes through it.
                            AppTab.REFERRAL -> {
                                ReferralScreen(viewModel = viewModel)
                            }
                            AppTab.SETTINGS -> {
                                SettingsScreen(viewModel = viewModel)
                            }
                        }
                    }
                }
            }
        }
    )

    // Camera permission dialog
    if (showCameraDialog) {
        // The dialog is composed after the Scaffold, only while the flag is true. Its request
        // button launches the system camera prompt, whose result is handled by the launcher
        // callback above. Dismissing clears the flag through the one-argument call.
        CameraPermissionDialog(
            isDeniedPermanently = isCameraPermDenied,
            onRequestPermission = {
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            },
            onDismiss = {
                viewModel.setCameraPermissionDialog(false)
            }
        )
    }
}
