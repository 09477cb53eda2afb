/*
 * Drives MainActivity's scanner tab through each source and checks the document each scan stores
 * and opens. The picker or camera intent that a tap starts is answered with a result through
 * Robolectric's activity shadow. textPng draws real images for the recognizer to read.
 * openedDocument waits until the view model selects a document and confirms it is the only one
 * added to the two seeded ones. Each test first waits for the seed so that count holds, and the
 * failing inputs check that an error message shows and the count stays at three.
 */
package com.example

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.model.ScannedDocument
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory

/** A real PNG of large black-on-white lines, drawn with java.awt (Canvas draws nothing here). */
fun textPng(file: File, vararg lines: String): File {
    // Height grows 130 px per line above a 120 px margin: one line gives a 1400 × 250 image, no
    // lines a blank 1400 × 120 one.
    val img = BufferedImage(1400, 120 + 130 * lines.size, BufferedImage.TYPE_INT_RGB)
    img.createGraphics().apply {
        color = Color.WHITE
        fillRect(0, 0, img.width, img.height)
        color = Color.BLACK
        font = Font(Font.SANS_SERIF, Font.BOLD, 72)
        // drawString takes the baseline, so line i sits at y = 130 + 130·i, with its 72-point
        // glyphs rising into the band above.
        lines.forEachIndexed { i, line -> drawString(line, 60, 130 + 130 * i) }
        dispose()
    }
    // Saved as a file so the picker URI and BitmapFactory.decodeFile can read it back.
    ImageIO.write(img, "png", file)
    return file
}

@RunWith(AndroidJUnit4::class)
class ScannerTest {
    /**
     * Only the chain is registered as a rule; it wraps the compose rule, so the database reset
     * runs before the activity starts, while the compose rule itself is kept to drive the screen.
     */
    private val rules = mainActivityRule()

    @get:Rule
    val chain = rules.first
    private val rule = rules.second

    private fun file(name: String) = File(rule.activity.cacheDir, name)

    /** Taps a source on the scanner tab and answers its picker as the system would. */
    private fun pick(tag: String, action: String, uri: Uri) {
        rule.tap(tag)
        val shadow = shadowOf(rule.activity)
        // Pops the intent that the tap started for a result; it is null if the tap launched
        // nothing, which makes the next line fail.
        val started = shadow.nextStartedActivityForResult
        assertEquals(action, started.intent.action)
        // Delivered to the activity as the result for that same intent, with the picked URI as its
        // data.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** Waits until the scan has opened its document; it is the stored one, the 3rd after the seed. */
    private fun openedDocument(): ScannedDocument {
        rule.until { rule.viewModel.selectedDocument.value != null }
        val doc = rule.viewModel.selectedDocument.value!!
        // Two seeded documents plus this scan.
        assertEquals(3, rule.docs().size)
        // The stored row equals the one opened, so what was saved is what is shown.
        assertEquals(doc, rule.docs().single { it.id == doc.id })
        return doc
    }

    @Test
    fun sampleScanShowsProgressGoesToChosenFolderAndOpens() {
        rule.awaitSeed()
        val folder = rule.folder("Faturalar & Fişler")
        // Brings the chosen folder's chip into the picker's composed range so the tap below finds
        // its node.
        rule.onNodeWithTag("scanner_folder_picker").performScrollToNode(hasText(folder.name))
        rule.tap(rule.onNodeWithText(folder.name))
        rule.tap("sample_Fatura")
        rule.onNodeWithText("Örnek Fatura taranıyor...").assertExists()
        // idleFor moves the paused main looper's clock on by 400 ms, running delayed work that a
        // plain idle would leave queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)) // the sample's loading delay
        val doc = openedDocument()
        assertEquals("Fatura Taraması (Örnek)", doc.title)
        assertEquals(folder.id, doc.folderId)
        assertTrue(doc.currentText.contains("GENEL TOPLAM: 540,00 TL"))
    }

    @Test
    fun galleryImageOfPrintedTextBecomesDocument() {
        rule.awaitSeed()
        val uri = Uri.fromFile(textPng(file("yazi.png"), "TARAMA TESTI 42"))
        pick("scan_image", Intent.ACTION_GET_CONTENT, uri)
        val doc = openedDocument()
        assertEquals("TARAMA TESTI 42", doc.currentText)
        assertEquals("IMAGE", doc.sourceType)
        assertEquals(uri.toString(), doc.imageUri)
        // No folder was chosen in this test, so the document belongs to none.
        assertNull(doc.folderId)
    }

    @Test
    fun multiPagePdfGivesOneSectionPerPage() {
        rule.awaitSeed()
        val pdf = file("iki.pdf")
        PDDocument().use { pd ->
            listOf("ELMA", "ARMUT").forEach { word ->
                val page = PDPage().also(pd::addPage)
                PDPageContentStream(pd, page).use {
                    it.beginText()
                    it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 60f)
                    // PDF coordinates start at the bottom left, so y = 600 puts the word near the
                    // top of the default page.
                    it.newLineAtOffset(72f, 600f)
                    it.showText(word)
                    it.endText()
                }
            }
            pd.save(pdf)
        }
        pick("scan_pdf", Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(pdf))
        val doc = openedDocument()
        // Each page gets a header with its number and the page count, and pages are joined by a
        // blank line.
        assertEquals("--- SAYFA 1 / 2 ---\nELMA\n\n--- SAYFA 2 / 2 ---\nARMUT", doc.currentText)
        assertEquals("PDF", doc.sourceType)
    }

    @Test
    fun storageFileTextIsReadAndUnreadableFileCreatesNothing() {
        rule.awaitSeed()
        val txt = file("not.txt").apply { writeText("Kira bedeli 1500 TL\nİkinci satır\n") }
        pick("scan_file", Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(txt))
        val doc = openedDocument()
        // The file's trailing newline is dropped, the inner one kept.
        assertEquals("Kira bedeli 1500 TL\nİkinci satır", doc.currentText)
        assertEquals("STORAGE_FILE", doc.sourceType)

        rule.tap("detail_close")
        // as on a device, bytes that are no image decode to null (Robolectric's decoder accepts any)
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        // An empty file is the unreadable input here; its error comes back as a snackbar message.
        pick("scan_file", Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(file("bos.dat").apply { writeBytes(ByteArray(0)) }))
        rule.awaitText("Dosya içeriği okunamadı: Dosya okunamadı veya desteklenmeyen format.")
        assertNull(rule.viewModel.selectedDocument.value)
        // Still three: the text document above and the two seeded ones.
        assertEquals(3, rule.docs().size)
    }

    @Test
    fun cameraAsksPermissionThenPhotoBecomesDocument() {
        rule.awaitSeed()
        val vm = rule.viewModel
        val shadow = shadowOf(rule.activity)
        rule.tap("scan_camera")
        // With no camera permission granted, the first tap opens the app's own dialog instead of
        // starting the camera.
        assertTrue(vm.showCameraPermissionDialog.value)
        assertNull(shadow.nextStartedActivityForResult)

        // a denial: the system's answer goes back through the activity; the dialog stays
        rule.tap("camera_permission_request")
        val request = shadow.lastRequestedPermission
        assertEquals(listOf(CAMERA), request.requestedPermissions.toList())
        // Robolectric does not answer the request itself, so the denial is handed to the
        // activity's callback by hand.
        rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        assertTrue(vm.showCameraPermissionDialog.value)
        // The view model reports this denial as permanent.
        assertTrue(vm.isCameraPermissionPermanentlyDenied.value)
        // allowed in the system settings, then "try again": the grant closes the dialog
        shadowOf(rule.activity.application).grantPermissions(CAMERA)
        rule.tap("camera_permission_request")
        rule.until { !vm.showCameraPermissionDialog.value }

        rule.tap("scan_camera")
        val started = shadow.nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
        val photo = BitmapFactory.decodeFile(textPng(file("foto.png"), "KAMERA 7").path)
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("data", photo))
        val doc = openedDocument()
        assertEquals("KAMERA 7", doc.currentText)
        assertEquals("CAMERA", doc.sourceType)

        // A photo that the recognizer fails on (a strip wider than tesseract takes) creates no document.
        rule.tap("detail_close")
        rule.tap("scan_camera")
        val strip = Bitmap.createBitmap(40_000, 20, Bitmap.Config.ARGB_8888)
        // The strip goes through the same result path as the photo above, so only the recognizer's
        // failure differs.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("data", strip))
        rule.awaitText("Tarama hatası: OCR işlemi başarısız oldu.")
        assertNull(rule.viewModel.selectedDocument.value)
        // The error leaves the count at three.
        assertEquals(3, rule.docs().size)
    }
}
