/*
 * Hosts the Compose UI for the app. The theme mode and custom colour hex are collected from the
 * view model's preference state flows, so a change to either re-composes the `MultiScannerTheme`
 * wrapper around `MainApp` with the new values.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.example.ui.MainViewModel
import com.example.ui.theme.MultiScannerTheme

class MainActivity : ComponentActivity() {
    /**
     * Obtained through `viewModels()`, so the same view model survives configuration changes and
     * is handed down to `MainApp`.
     */
    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        setContent {
            val themeMode by viewModel.securityPrefs.themeMode.collectAsState()
            val customHex by viewModel.securityPrefs.customColorHex.collectAsState()

            MultiScannerTheme(
                themeMode = themeMode,
                customHex = customHex
            ) {
                MainApp(viewModel = viewModel)
            }
        }
    }
}
