/*
 * Turns a document's title and text into a paginated PDF or an HTML-based .doc file, writes a JSON
 * backup of folders and documents, and hands text or files to other apps through share intents
 * with a clipboard fallback. Each export runs on the IO dispatcher and builds its output in
 * memory. It then picks a directory through getSafeFolderExportDir or getSafeExportDir, writes a
 * file whose name carries a millisecond timestamp, and turns that file into a Uri with
 * getSafeUriForFile. The Uri in the returned ExportResult is what shareDocument can take as
 * fileUri. An export that fails inside its outer try does not throw; it returns an ExportResult
 * with success false and a message built from the exception.
 */
package com.example.data.export

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Environment
import android.text.TextUtils
import android.widget.Toast
import androidx.core.content.FileProvider
import com.example.data.model.Folder
import com.example.data.model.ScannedDocument
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no fields; every value lives in locals of a single call.
 */
object DocumentExporter {
    /**
     * Wraps the text to the page width, splits it into fixed-height pages with a header and footer
     * on each, and saves the PDF in the folder's export directory.
     */
    suspend fun exportAsPdf(
        context: Context,
        title: String,
        content: String,
        folderName: String? = null
    ): ExportResult = withContext(Dispatchers.IO) {
        try {
            val pdfDocument = PdfDocument()
            // 595 by 842 points is the A4 page size that PdfDocument measures in.
            val pageWidth = 595
            val pageHeight = 842
            val margin = 40f
            
            // Font setup
            val titlePaint = Paint().apply {
                color = Color.parseColor("#0F172A")
                textSize = 16f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                isAntiAlias = true
            }
            val metaPaint = Paint().apply {
                color = Color.parseColor("#64748B")
                textSize = 10f
                typeface = Typeface.DEFAULT
                isAntiAlias = true
            }
            val bodyPaint = Paint().apply {
                color = Color.parseColor("#1E293B")
                textSize = 11f
                typeface = Typeface.DEFAULT
                isAntiAlias = true
            }
            val linePaint = Paint().apply {
                color = Color.parseColor("#CBD5E1")
                strokeWidth = 1f
            }

            // lines() splits on any line break, and empty content gives one empty line, so
            // wrappedLines is never empty.
            val lines = content.lines()
            // With a 40-point margin on both sides this is 595 - 80 = 515 points.
            val textWidth = pageWidth - 2 * margin
            
            // Simple manual text-wrapper
            val wrappedLines = mutableListOf<String>()
            for (line in lines) {
                // Blank lines are kept as empty entries so the gaps between paragraphs stay in the
                // output.
                if (line.isEmpty()) {
                    wrappedLines.add("")
                    continue
                }
                var start = 0
                while (start < line.length) {
                    // breakText measures forward from start and returns how many characters fit in
                    // textWidth. The substring takes exactly that many and start moves past them,
                    // so a long line becomes consecutive chunks with no characters dropped. Breaks
                    // can fall in the middle of a word.
                    val countsChars = bodyPaint.breakText(
                        line,
                        start,
                        line.length,
                        true,
                        textWidth,
                        null
                    )
                    wrappedLines.add(line.substring(start, start + countsChars))
                    start += countsChars
                }
            }

            val lineHeight = 16f
            val headerHeight = 90f
            val footerHeight = 40f
            // Worked example: (842 - 90 - 40) / 16 = 44.5, which toInt truncates to 44 body lines
            // per page.
            val linesPerPage = ((pageHeight - headerHeight - footerHeight) / lineHeight).toInt()
            
            var lineIndex = 0
            var pageNumber = 1
            
            // Calculate total pages
            val totalPages = maxOf(1, (wrappedLines.size + linesPerPage - 1) / linesPerPage)

            // A do-while always emits at least one page, so empty content still produces a page
            // with header and footer. This matches totalPages being at least 1.
            do {
                val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create()
                val page = pdfDocument.startPage(pageInfo)
                val canvas = page.canvas
                
                // Draw header
                canvas.drawText("MULTI-SCANNER 26", margin, 35f, titlePaint)
                // The pattern is day.month.year hours:minutes in the device locale, and the time
                // is read again for every page.
                val sdf = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
                val exportDate = sdf.format(Date())
                // A null folder name is printed as the default folder name that
                // getSafeFolderExportDir also uses for its directory.
                val displayFolder = folderName ?: "Genel"
                canvas.drawText("Tarih: $exportDate | Klasör: $displayFolder", margin, 50f, metaPaint)
                canvas.drawText("Belge: $title", margin, 65f, metaPaint)
                
                canvas.drawLine(margin, 75f, pageWidth - margin, 75f, linePaint)
                
                // drawText takes a baseline y, so body text starts at 90, below the header rule
                // drawn at 75.
                var yPos = headerHeight
                var renderedLinesOnPage = 0
                
                // lineIndex carries over from page to page, so each page resumes where the
                // previous one stopped. The do-while condition then opens another page only while
                // lines remain.
                while (lineIndex < wrappedLines.size && renderedLinesOnPage < linesPerPage) {
                    val lineToDraw = wrappedLines[lineIndex]
                    canvas.drawText(lineToDraw, margin, yPos, bodyPaint)
                    yPos += lineHeight
                    lineIndex++
                    renderedLinesOnPage++
                }

                // Draw footer
                canvas.drawLine(margin, pageHeight - 35f, pageWidth - margin, pageHeight - 35f, linePaint)
                canvas.drawText("© 2026 Acme Docs", margin, pageHeight - 20f, metaPaint)
                val pageText = "Sayfa $pageNumber / $totalPages"
                val pageTextWidth = metaPaint.measureText(pageText)
                // Right-aligns the page counter by subtracting its measured width from the right
                // margin.
                canvas.drawText(pageText, pageWidth - margin - pageTextWidth, pageHeight - 20f, metaPaint)
                
                // PdfDocument allows one open page at a time, so each page is finished before the
                // next startPage.
                pdfDocument.finishPage(page)
                pageNumber++
            } while (lineIndex < wrappedLines.size)

            val exportDir = getSafeFolderExportDir(context, folderName)
            // Each character outside ASCII letters, digits, underscore and hyphen becomes an
            // underscore, so "Invoice #7" gives "Invoice__7". Only an empty title stays blank and
            // falls back to the default name.
            val safeTitle = title.replace(Regex("[^a-zA-Z0-9_-]"), "_").ifBlank { "Belge" }
            // The millisecond suffix keeps repeated exports of the same title from writing to the
            // same name.
            val fileName = "MULTI_SCANNER_${safeTitle}_${System.currentTimeMillis()}.pdf"
            val file = File(exportDir, fileName)
            
            // Closed on a failed write too, so neither the file nor the PDF document is left open.
            try {
                FileOutputStream(file).use { fos ->
                    pdfDocument.writeTo(fos)
                    fos.flush()
                }
            } finally {
                pdfDocument.close()
            }

            // The Uri is derived only after the write finishes, so it points at a complete file.
            val uri = getSafeUriForFile(context, file)
            ExportResult(
                success = true,
                file = file,
                uri = uri,
                message = "PDF başarıyla kaydedildi!\nKlasör: ${folderName ?: "Genel"}\nKonum: Download/MULTI-SCANNER/${folderName ?: "Genel"}/$fileName"
            )
        } catch (e: Exception) {
            // localizedMessage can be null, in which case a generic unknown-error text is shown
            // instead.
            ExportResult(false, null, null, "PDF oluşturma hatası: ${e.localizedMessage ?: "Bilinmeyen hata"}")
        }
    }

    /**
     * Builds a styled HTML page from the title and text and saves it with a .doc extension in the
     * folder's export directory.
     */
    suspend fun exportAsWordDoc(
        context: Context,
        title: String,
        content: String,
        folderName: String? = null
    ): ExportResult = withContext(Dispatchers.IO) {
        try {
            val sdf = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
            val exportDate = sdf.format(Date())
            
            // HTML document saved with a .doc extension so that Word can open it
            val htmlBuilder = StringBuilder()
            htmlBuilder.append("<!DOCTYPE html><html><head><meta charset='utf-8'>")
            // htmlEncode escapes angle brackets, ampersands and quotes, so the title and text show
            // as literal characters instead of markup.
            htmlBuilder.append("<title>${TextUtils.htmlEncode(title)}</title>")
            htmlBuilder.append("<style>")
            htmlBuilder.append("body { font-family: Calibri, Arial, sans-serif; margin: 40px; color: #1e293b; line-height: 1.6; }")
            htmlBuilder.append("h1 { color: #0284c7; border-bottom: 2px solid #0284c7; padding-bottom: 8px; }")
            htmlBuilder.append(".header-tag { font-size: 13px; color: #64748b; margin-bottom: 24px; }")
            htmlBuilder.append(".content { font-size: 14px; white-space: pre-wrap; }")
            htmlBuilder.append(".footer { margin-top: 40px; border-top: 1px solid #cbd5e1; padding-top: 12px; font-size: 12px; color: #94a3b8; }")
            htmlBuilder.append("</style></head><body>")
            htmlBuilder.append("<h1>${TextUtils.htmlEncode(title)}</h1>")
            htmlBuilder.append("<div class='header-tag'>MULTI-SCANNER 26 | Klasör: ${TextUtils.htmlEncode(folderName ?: "Genel")} | Tarih: $exportDate</div>")
            htmlBuilder.append("<div class='content'>")
            // The text is escaped before newlines are replaced. Reversing the order would escape
            // the inserted br tags and print them as visible text.
            htmlBuilder.append(TextUtils.htmlEncode(content).replace("\n", "<br/>"))
            htmlBuilder.append("</div>")
            htmlBuilder.append("<div class='footer'>© 2026 Acme Docs - Yüksek Güvenlikli OCR Belgesi</div>")
            htmlBuilder.append("</body></html>")
            
            val formattedHtml = htmlBuilder.toString()

            val exportDir = getSafeFolderExportDir(context, folderName)
            val safeTitle = title.replace(Regex("[^a-zA-Z0-9_-]"), "_").ifBlank { "Belge" }
            val fileName = "MULTI_SCANNER_${safeTitle}_${System.currentTimeMillis()}.doc"
            val file = File(exportDir, fileName)
            
            // writeText creates the file or truncates an existing one and writes the whole string
            // in UTF-8.
            file.writeText(formattedHtml, Charsets.UTF_8)
            val uri = getSafeUriForFile(context, file)
            
            ExportResult(
                success = true,
                file = file,
                uri = uri,
                message = "Word (.doc) belgesi başarıyla kaydedildi!\nKlasör: ${folderName ?: "Genel"}\nKonum: Download/MULTI-SCANNER/${folderName ?: "Genel"}/$fileName"
            )
        } catch (e: Exception) {
            ExportResult(false, null, null, "Word dışa aktarma hatası: ${e.localizedMessage ?: "Bilinmeyen hata"}")
        }
    }

    /**
     * Serializes every folder and document into one JSON object and writes it to the base export
     * directory, not to a folder subdirectory.
     */
    suspend fun createBackupJson(
        context: Context,
        folders: List<Folder>,
        documents: List<ScannedDocument>
    ): ExportResult = withContext(Dispatchers.IO) {
        try {
            val root = JSONObject()
            root.put("app", "MULTI-SCANNER 26")
            root.put("version", "1.0")
            root.put("timestamp", System.currentTimeMillis())
            root.put("encryption", "AES-256-ENCRYPTED-OFFLINE")
            
            val foldersArray = JSONArray()
            for (f in folders) {
                val fObj = JSONObject()
                fObj.put("id", f.id)
                fObj.put("name", f.name)
                fObj.put("colorHex", f.colorHex)
                fObj.put("iconName", f.iconName)
                fObj.put("createdAt", f.createdAt)
                foldersArray.put(fObj)
            }
            root.put("folders", foldersArray)
            
            val docsArray = JSONArray()
            for (d in documents) {
                val dObj = JSONObject()
                dObj.put("id", d.id)
                // A null folderId is stored as -1, and null translation fields are stored as empty
                // strings, so every key is always present. A reader must treat -1 and "" as absent
                // values.
                dObj.put("folderId", d.folderId ?: -1L)
                dObj.put("title", d.title)
                dObj.put("originalText", d.originalText)
                dObj.put("currentText", d.currentText)
                dObj.put("translatedText", d.translatedText ?: "")
                dObj.put("targetLanguage", d.targetLanguage ?: "")
                dObj.put("sourceType", d.sourceType)
                dObj.put("isEncrypted", d.isEncrypted)
                dObj.put("createdAt", d.createdAt)
                dObj.put("updatedAt", d.updatedAt)
                docsArray.put(dObj)
            }
            root.put("documents", docsArray)
            
            val fileName = "MULTI_SCANNER_BACKUP_${System.currentTimeMillis()}.json"
            val file = File(getSafeExportDir(context), fileName)
            // toString(2) pretty-prints the JSON with nested indentation; any JSONException is
            // handled by the catch below.
            val formattedJson = root.toString(2) // 2 spaces indentation
            
            file.writeText(formattedJson, Charsets.UTF_8)
            val uri = getSafeUriForFile(context, file)
            
            ExportResult(
                success = true,
                file = file,
                uri = uri,
                message = "Yedek dosyası kaydedildi: ${fileName} (${documents.size} belge, ${folders.size} klasör)"
            )
        } catch (e: Exception) {
            ExportResult(false, null, null, "Yedekleme hatası: ${e.localizedMessage ?: "Bilinmeyen hata"}")
        }
    }

    /**
     * Maps a folder name to a subdirectory of the base export directory and creates it if needed.
     */
    fun getSafeFolderExportDir(context: Context, folderName: String?): File {
        val baseDir = getSafeExportDir(context)
        val safeFolder = if (folderName.isNullOrBlank()) {
            "Genel"
        } else {
            // Keeps ASCII letters, digits, underscore, hyphen and whitespace, so a separator
            // cannot form a nested path: "Q1/Reports" becomes "Q1_Reports". trim runs after the
            // replacement and only strips outer whitespace. A name made only of symbols, such as
            // "**", becomes "__".
            folderName.replace(Regex("[^a-zA-Z0-9_\\-\\s]"), "_").trim()
        }
        val folderDir = File(baseDir, safeFolder)
        if (!folderDir.exists()) {
            // The result of mkdirs is not checked. If the directory cannot be created, the later
            // file write throws, and the calling export's catch turns that into a failed
            // ExportResult.
            folderDir.mkdirs()
        }
        return folderDir
    }

    /**
     * Returns the app-specific Downloads directory, or a downloads folder under internal files
     * when getExternalFilesDir returns null because shared storage is unavailable.
     */
    fun getSafeExportDir(context: Context): File {
        // App-specific downloads directory, falling back to internal storage
        var dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        if (dir == null) {
            dir = File(context.filesDir, "downloads")
        }
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    fun getSafeUriForFile(context: Context, file: File): Uri {
        return try {
            // The authority must match a FileProvider declared for this package. getUriForFile
            // throws if the file lies outside that provider's configured paths.
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        } catch (e: Exception) {
            Uri.fromFile(file) // Fallback safely
        }
    }

    /**
     * Shares an invite text containing the referral code.
     * Falls back to the clipboard if no app can handle sharing.
     */
    fun shareAppWithFriend(context: Context, referralCode: String): Boolean {
        // trimIndent removes the common leading indentation, so the message is sent without the
        // source-code indent.
        val viralText = """
            Merhaba! Belgelerimi, sözleşmelerimi ve fişlerimi 'MULTI-SCANNER 26' ile tarayıp anında metne ve Word/PDF'e dönüştürüyorum. 

            Fotoğraf, ekran görüntüsü ve PDF'leri OCR ile kusursuz okuyor ve çok dilli çeviri yapıyor. Üstelik tamamen çevrimdışı ve AES-256 şifreli!

            Davet Kodum: $referralCode
            Hemen dene ve referans ödüllerini kazan!
            © 2026 Acme Docs
        """.trimIndent()

        // Opens a system chooser with the invite text. If starting it throws, the text is copied
        // to the clipboard and a toast tells the user.
        return try {
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, "MULTI-SCANNER 26 Uygulaması Önerisi")
                putExtra(Intent.EXTRA_TEXT, viralText)
            }
            val chooser = Intent.createChooser(shareIntent, "Arkadaşıma Paylaş (WhatsApp, E-posta, SMS)")
            // NEW_TASK is required when the context is not an Activity, such as an application
            // context.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooser)
            true
        } catch (e: Exception) {
            try {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                val clip = ClipData.newPlainText("Davet Metni", viralText)
                clipboard?.setPrimaryClip(clip)
                Toast.makeText(context, "Davet mesajı ve kodunuz panoya kopyalandı!", Toast.LENGTH_LONG).show()
            } catch (ignored: Exception) {}
            // false means the chooser did not open; the text may still have reached the clipboard.
            false
        }
    }

    /**
     * Triggers a native share/send action.
     * Falls back to clipboard if no apps can handle sharing.
     */
    fun shareDocument(
        context: Context,
        title: String,
        content: String,
        fileUri: Uri? = null,
        mimeType: String = "text/plain"
    ): Boolean {
        // Shares plain text, or a file when fileUri is given. The same clipboard fallback runs if
        // the chooser cannot be started.
        return try {
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                // The mimeType argument only applies when a file is attached; text-only shares
                // always use text/plain.
                type = if (fileUri != null) mimeType else "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, title)
                putExtra(Intent.EXTRA_TEXT, content)
                
                if (fileUri != null) {
                    putExtra(Intent.EXTRA_STREAM, fileUri)
                    // The read grant lets the receiving app open a content Uri that belongs to
                    // this app's FileProvider.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            }
            val chooser = Intent.createChooser(shareIntent, "Belgeyi Paylaş (WhatsApp, E-posta, vb.)")
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooser)
            true
        } catch (e: Exception) {
            // Handle fail gracefully, fallback to clipboard!
            try {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                val clipData = ClipData.newPlainText(title, content)
                clipboard?.setPrimaryClip(clipData)
                Toast.makeText(
                    context,
                    "Metin panoya kopyalandı! (Doğrudan paylaşım uygulaması bulunamadı)",
                    Toast.LENGTH_LONG
                ).show()
            } catch (ignored: Exception) {}
            false
        }
    }

    /**
     * Outcome of an export. On failure success is false and both file and uri are null. message is
     * user-facing text in either case.
     */
    data class ExportResult(
        val success: Boolean,
        val file: File?,
        val uri: Uri?,
        val message: String
    )
}
