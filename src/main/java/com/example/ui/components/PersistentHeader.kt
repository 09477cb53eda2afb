package com.example.ui.components

import androidx.compose.runtime.Composable


@Composable
fun PersistentHeader(isAppLocked: Boolean, onShareWithFriend: () -> Unit, onLockApp: () -> Unit) {}
