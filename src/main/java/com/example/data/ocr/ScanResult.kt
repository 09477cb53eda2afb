package com.example.data.ocr

/**
 * pagesCount defaults to one, and success is carried separately from text.
 */
data class ScanResult(
    val success: Boolean,
    val text: String,
    val message: String,
    val documentType: String,
    val pagesCount: Int = 1
)
