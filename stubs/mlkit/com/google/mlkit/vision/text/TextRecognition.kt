// Stand-in for ML Kit's text recognition (stubs/): ML Kit needs an Android device's native
// libraries, which this host lacks. Only the members that OcrProcessor calls; the recognition is
// handed on to Debian's tesseract (tesseract-ocr, -tur, -eng), run on the bitmap written as PNG.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

/** The recognized text, one block per paragraph that tesseract finds. */
class Text(val text: String, val textBlocks: List<TextBlock>) {
    class TextBlock(val text: String)
}

interface TextRecognizer {
    fun process(image: InputImage): Task<Text>
}

object TextRecognition {
    private val executor = Executors.newSingleThreadExecutor()

    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = object : TextRecognizer {
        // Only the bitmap goes to tesseract: the image's rotationDegrees and the options passed to
        // getClient are ignored, whereas ML Kit rotates the image by that angle before
        // recognizing.
        override fun process(image: InputImage): Task<Text> = Tasks.call(executor) { recognize(image.bitmap) }
    }

    private fun recognize(bitmap: Bitmap): Text {
        val png = File.createTempFile("ocr", ".png")
        try {
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val process = ProcessBuilder("tesseract", png.path, "stdout", "-l", "tur+eng")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            val output = process.inputStream.bufferedReader().readText()
            if (process.waitFor() != 0) throw IOException("tesseract exited with ${process.exitValue()}")
            val blocks = output.split(Regex("\\n\\s*\\n")).map { it.trim() }.filter { it.isNotEmpty() }
            return Text(blocks.joinToString("\n\n"), blocks.map { Text.TextBlock(it) })
        } finally {
            png.delete()
        }
    }
}
