// Stand-in for ML Kit's com.google.mlkit.vision.text.Text (ML Kit is not on Maven Central): the
// recognised text as blocks of lines of words, each with its box in the image's pixels.
package com.google.mlkit.vision.text

import android.graphics.Rect

class Text(val text: String, val textBlocks: List<TextBlock>) {

    class TextBlock(val text: String, val boundingBox: Rect?, val lines: List<Line>)

    class Line(val text: String, val boundingBox: Rect?, val elements: List<Element>)

    class Element(val text: String, val boundingBox: Rect?)
}
