/*
 * Room entity for the folders table; an id of 0 lets Room assign the key on insert.
 */
package com.example.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "folders")
data class Folder(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val name: String,
    val colorHex: String = "#10B981",
    val iconName: String = "folder",
    val createdAt: Long = System.currentTimeMillis()
)
