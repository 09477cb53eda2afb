package com.example.data.ocr

/**
 * pageCount defaults to one, and success is carried separately from text.
 */
data class ScanResult(
    val success: Boolean,
    val text: String,
    val summary: String,
    val detectedType: String,
    val pageCount: Int = 1
)
