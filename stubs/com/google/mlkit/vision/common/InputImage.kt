// Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage (ML Kit is not on Maven Central):
// holds the bitmap handed to the text recognizer stand-in.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(internal val bitmap: Bitmap, internal val rotationDegrees: Int) {

    companion object {
        /**
         * No rotation check here, where ML Kit accepts only 0, 90, 180 or 270.
         */
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(bitmap, rotationDegrees)
    }
}
