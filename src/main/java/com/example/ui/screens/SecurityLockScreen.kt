package com.example.ui.screens

import androidx.compose.runtime.Composable
import com.example.data.security.SecurityPreferences

@Composable
fun SecurityLockScreen(securityPrefs: SecurityPreferences, onAuthenticated: () -> Unit) {}
