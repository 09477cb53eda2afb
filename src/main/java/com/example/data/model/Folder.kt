package com.example.data.model

/**
 * Defaults to id 0, and createdAt is taken when each instance is constructed.
 */
data class Folder(
    val id: Long = 0,
    val name: String,
    val colorHex: String = "#10B981",
    val iconName: String = "folder",
    val createdAt: Long = System.currentTimeMillis()
)
