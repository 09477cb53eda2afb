package com.example.ui.components

import androidx.compose.runtime.Composable


@Composable
fun PersistentFooter() {}
