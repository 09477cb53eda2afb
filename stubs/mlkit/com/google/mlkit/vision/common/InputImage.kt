// Stand-in for ML Kit's InputImage (stubs/): ML Kit's recognizer needs an Android device's native
// libraries, which this host lacks. Only the member that OcrProcessor calls.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap, val rotationDegrees: Int) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(bitmap, rotationDegrees)
    }
}
