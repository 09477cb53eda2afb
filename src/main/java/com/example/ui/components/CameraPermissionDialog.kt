package com.example.ui.components

import androidx.compose.runtime.Composable


@Composable
fun CameraPermissionDialog(isDeniedPermanently: Boolean, onRequestPermission: () -> Unit, onDismiss: () -> Unit) {}
