// Stand-in for ML Kit's com.google.mlkit.vision.text.latin.TextRecognizerOptions (ML Kit is not on
// Maven Central): the Latin-script options; the recognizer stand-in reads French text.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor(internal val language: String) {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions("fra")
    }
}
