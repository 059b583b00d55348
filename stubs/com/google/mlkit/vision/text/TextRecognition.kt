// Stand-in for ML Kit's com.google.mlkit.vision.text.TextRecognition (ML Kit is not on Maven
// Central): hands out the tesseract-backed recognizer of this stubs/ tree.
package com.google.mlkit.vision.text

import com.google.mlkit.vision.text.latin.TextRecognizerOptions

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer(options)
}
