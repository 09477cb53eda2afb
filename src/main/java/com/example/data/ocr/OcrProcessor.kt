/*
 * Turns user-picked files into a ScanResult with Turkish messages. Text files are read directly,
 * images are decoded to bitmaps, and PDF pages are rendered to bitmaps. Every bitmap goes through
 * processBitmap, which wraps the callback-based ML Kit recognizer in a suspending call and guesses
 * a document type from keywords. The PDF path calls processBitmap once per page and joins the page
 * texts. saveBitmapToCache is separate: it writes a JPEG into the cache and exposes it through
 * FileProvider.
 */
package com.example.data.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.core.content.FileProvider
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Because this is a singleton, every caller in the process shares the one recognizer below.
 */
object OcrProcessor {

    /**
     * The client is built on the first processBitmap call and reused for all later images and PDF
     * pages.
     */
    private val recognizer: TextRecognizer by lazy {
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    }

    /**
     * Reads a text file, or decodes an image URI and processes it using Google ML Kit Text Recognition.
     */
    suspend fun extractTextFromImageUri(context: Context, uri: Uri): ScanResult = withContext(Dispatchers.IO) {
        // Any exception from the three steps becomes a failed ScanResult that carries the error
        // text, so callers get a result instead of a throw.
        try {
            // 1. Try reading file as a text document using ContentResolver (for .txt type files)
            val mimeType = context.contentResolver.getType(uri)
            // getType can return null for unknown providers; then only the ".txt" suffix can route
            // the content here.
            if (mimeType?.startsWith("text/") == true || uri.toString().endsWith(".txt", ignoreCase = true)) {
                val inputStream = context.contentResolver.openInputStream(uri)
                val text = inputStream?.bufferedReader()?.use { it.readText() }
                // Blank or unreadable text falls through to image decoding rather than returning
                // an empty success.
                if (!text.isNullOrBlank()) {
                    return@withContext ScanResult(
                        success = true,
                        text = text.trim(),
                        message = "Metin dosyası başarıyla yüklendi (${text.length} karakter).",
                        documentType = "Metin Dosyası"
                    )
                }
            }

            // 2. Try reading as image using BitmapFactory (for jpg, png, etc.)
            val inputStream = context.contentResolver.openInputStream(uri)
            // A fresh stream is opened because the text attempt consumed its own stream.
            // decodeStream gives null when the bytes are not a decodable image.
            val bitmap = BitmapFactory.decodeStream(inputStream)
            inputStream?.close()

            // A null bitmap moves on to step 3, which reads the same bytes as plain text.
            if (bitmap != null) {
                return@withContext processBitmap(bitmap, "Görüntü Taraması")
            }

            // 3. Fallback: Read file as plain text document regardless of extension
            try {
                // The inner catch keeps a read failure here away from the outer catch, so such
                // input ends in the unsupported-format result instead of the error result.
                val textStream = context.contentResolver.openInputStream(uri)
                val textContent = textStream?.bufferedReader()?.use { it.readText() }
                if (!textContent.isNullOrBlank()) {
                    return@withContext ScanResult(
                        success = true,
                        text = textContent.trim(),
                        message = "Belge metni başarıyla okundu (${textContent.length} karakter).",
                        documentType = "Hafıza / Metin Belgesi"
                    )
                }
            } catch (e: Exception) {
                // Not a readable text file either
            }

            // This is reached only when no step produced non-blank text or a bitmap. Callers
            // should check success, because text is empty.
            return@withContext ScanResult(
                success = false,
                text = "",
                message = "Dosya okunamadı veya desteklenmeyen format.",
                documentType = "Geçersiz Dosya"
            )
        } catch (e: Exception) {
            // Here the exception message goes into text, while message holds the fixed summary.
            return@withContext ScanResult(
                success = false,
                text = "Tarama Hatası: ${e.localizedMessage ?: "Bilinmeyen hata"}",
                message = "Görüntü taranırken hata oluştu.",
                documentType = "Hata"
            )
        }
    }

    /**
     * Processes a PDF URI by rendering up to 10 pages as Bitmaps, 
     * then running ML Kit Vision Text Recognition on each.
     */
    suspend fun extractTextFromPdfUri(context: Context, uri: Uri): ScanResult = withContext(Dispatchers.IO) {
        // These are declared outside the try so the finally block can close whatever was opened
        // before a failure.
        var fileDescriptor: ParcelFileDescriptor? = null
        var pdfRenderer: PdfRenderer? = null
        try {
            fileDescriptor = context.contentResolver.openFileDescriptor(uri, "r")
            // openFileDescriptor can return null, for example from a provider with no content. The
            // finally block still runs on this early return.
            if (fileDescriptor == null) {
                return@withContext ScanResult(
                    success = false,
                    text = "PDF açılamadı.",
                    message = "Geçersiz PDF",
                    documentType = "PDF Hatası"
                )
            }

            pdfRenderer = PdfRenderer(fileDescriptor)
            val totalPages = pdfRenderer.pageCount
            val extractedBuilder = StringBuilder()
            var totalWords = 0
            // For a 25-page PDF, pages 0 to 9 are rendered, but the headers read "/ 25", and
            // pagesCount and the message both report 25.
            val pagesToProcess = minOf(totalPages, 10) // Render up to 10 pages

            for (i in 0 until pagesToProcess) {
                // PdfRenderer allows only one open page at a time, so each page is closed at
                // render time before the next openPage.
                val page = pdfRenderer.openPage(i)
                // Scale page 2x, clamped to a fixed range, for text recognition
                val width = (page.width * 2).coerceIn(800, 2400)
                val height = (page.height * 2).coerceIn(1100, 3400)
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                // PdfRenderer draws only what the page paints, over the bitmap's transparent
                // pixels; a white sheet keeps dark text readable for recognition.
                bitmap.eraseColor(Color.WHITE)

                // With null clip and null transform, the page is drawn across the whole bitmap.
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                page.close()

                // Process bitmap with OCR
                val pageScanResult = processBitmap(bitmap, "PDF Sayfa ${i + 1}")
                val pageText = pageScanResult.text.trim()

                // The header is written even for pages with no text, so page numbering stays
                // visible in the output.
                extractedBuilder.append("--- SAYFA ${i + 1} / $totalPages ---\n")
                if (pageText.isNotBlank()) {
                    extractedBuilder.append(pageText)
                    // The word count is the number of whitespace-separated tokens. For example,
                    // "Toplam 120 TL" adds 3.
                    totalWords += pageText.split(Regex("\\s+")).size
                } else {
                    extractedBuilder.append("[Bu sayfada metin tespit edilemedi]")
                }
                extractedBuilder.append("\n\n")
            }

            // The trim removes the trailing blank lines left after the last page.
            val finalText = extractedBuilder.toString().trim()
            // The result is marked successful even when every page came back empty.
            ScanResult(
                success = true,
                text = finalText,
                message = "$totalPages sayfalık PDF belgesi tarandı. Toplam $totalWords kelime başarıyla metne dönüştürüldü.",
                documentType = "PDF Belgesi",
                pagesCount = totalPages
            )
        } catch (e: Exception) {
            ScanResult(
                success = false,
                text = "PDF Okuma Hatası: ${e.localizedMessage ?: "Dosya açılamadı"}",
                message = "PDF ayrıştırılamadı.",
                documentType = "PDF Hatası"
            )
        } finally {
            // Cleanup errors are swallowed so they cannot replace the result already produced by
            // the try or catch.
            try {
                pdfRenderer?.close()
                fileDescriptor?.close()
            } catch (e: Exception) {
                // Ignore cleanup error
            }
        }
    }

    /**
     * Runs ML Kit Vision Text Recognition on given Bitmap.
     */
    suspend fun processBitmap(bitmap: Bitmap, label: String): ScanResult = withContext(Dispatchers.Default) {
        // Each path below resumes exactly once: the success listener, the failure listener, or the
        // synchronous catch.
        suspendCancellableCoroutine { continuation ->
            try {
                // Rotation 0 treats the bitmap as already upright.
                val inputImage = InputImage.fromBitmap(bitmap, 0)
                recognizer.process(inputImage)
                    .addOnSuccessListener { visionText ->
                        val rawText = visionText.text.trim()
                        // An image without text still counts as success, but with empty text and a
                        // hint to retake the photo.
                        if (rawText.isNotBlank()) {
                            // For example, "KDV Toplam 118 TL" splits into 4 words.
                            val wordCount = rawText.split(Regex("\\s+")).size
                            val blockCount = visionText.textBlocks.size
                            val successMsg = "Görüntüden gerçek metin başarıyla çıkarıldı: $blockCount blok, $wordCount kelime."
                            
                            // Autodetect document type based on text signatures
                            val docType = when {
                                // Order matters: invoice words are checked first, so text
                                // containing both "Total" and "Contract" is labelled an invoice.
                                // Words match anywhere in the text, so suffixed forms count too;
                                // the short currency codes only as whole words.
                                rawText.contains(Regex("Fatura|Fiş|KDV|Toplam|Total|Invoice|\\b(EUR|TL|USD)\\b", RegexOption.IGNORE_CASE)) -> "Fatura / Makbuz"
                                // These contract words are only checked when no invoice signature
                                // matched above.
                                rawText.contains(Regex("Sözleşme|Madde|Protokol|Contract|Agreement|Taraf", RegexOption.IGNORE_CASE)) -> "Sözleşme / Protokol"
                                else -> "Taranmış Doküman"
                            }

                            // docType replaces the caller's label. The label argument is not used
                            // in any result built here.
                            continuation.resume(
                                ScanResult(
                                    success = true,
                                    text = rawText,
                                    message = successMsg,
                                    documentType = docType
                                )
                            )
                        } else {
                            continuation.resume(
                                ScanResult(
                                    success = true,
                                    text = "",
                                    message = "Görüntüde herhangi bir yazı tespit edilemedi. Lütfen daha net veya ışıklı bir çekim yapınız.",
                                    documentType = "Metinsiz Görüntü"
                                )
                            )
                        }
                    }
                    .addOnFailureListener { exception ->
                        continuation.resume(
                            ScanResult(
                                success = false,
                                text = "Metin tanıma hatası: ${exception.localizedMessage ?: "Bilinmeyen hata"}",
                                message = "OCR işlemi başarısız oldu.",
                                documentType = "OCR Hatası"
                            )
                        )
                    }
            } catch (e: Exception) {
                // This catches synchronous throws from building the InputImage or starting
                // recognition, which happen before any listener is attached.
                continuation.resume(
                    ScanResult(
                        success = false,
                        text = "İşlem Hatası: ${e.localizedMessage ?: "Bilinmeyen hata"}",
                        message = "Görüntü işlenemedi.",
                        documentType = "İşlem Hatası"
                    )
                )
            }
        }
    }

    /**
     * Saves the bitmap as a JPEG in the application cache folder and returns its FileProvider Uri, or null on failure.
     */
    fun saveBitmapToCache(context: Context, bitmap: Bitmap): Uri? {
        return try {
            // The name comes from the millisecond clock, so two saves within the same millisecond
            // write to the same file.
            val file = File(context.cacheDir, "scan_${System.currentTimeMillis()}.jpg")
            val fos = FileOutputStream(file)
            // The image is written as JPEG at quality 90, which drops any alpha channel from the
            // bitmap.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)
            fos.flush()
            fos.close()

            // getUriForFile throws if no provider with this authority covers the cache directory.
            // The catch below then turns that into a null return.
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )
        } catch (e: Exception) {
            // A null return can follow a file that was already written. This method does not
            // delete that file.
            null
        }
    }
}
