package com.example.ui.screens

import androidx.compose.runtime.Composable
import com.example.ui.MainViewModel
import com.example.data.model.ScannedDocument

@Composable
fun FolderManagementScreen(viewModel: MainViewModel, onDocSelected: (ScannedDocument) -> Unit) {}
