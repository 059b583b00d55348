// Stand-in for ML Kit's com.google.mlkit.vision.text.TextRecognizer (ML Kit is not on Maven
// Central): the bitmap, greyed, goes to Debian's tesseract (`tesseract in.png stdout -l fra tsv`) and
// its word rows become blocks, lines and elements. Tesseract lines that run across table columns are
// split where the gap between two words exceeds twice their height, as ML Kit keeps columns apart.
// The Task completes off the main thread; listeners added without an executor run on the main thread.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executors

class TextRecognizer internal constructor(private val options: TextRecognizerOptions) {

    fun process(image: InputImage): Task<Text> {
        val source = TaskCompletionSource<Text>()
        executor.execute {
            try {
                source.setResult(parseTsv(runTesseract(grey(image))))
            } catch (e: Exception) {
                source.setException(e)
            }
        }
        return source.task
    }

    /** Each process call runs its own tesseract, so this recogniser holds nothing to release. */
    fun close() {}

    private fun grey(image: InputImage): Bitmap {
        var bitmap = image.bitmap
        if (image.rotationDegrees != 0) {
            val matrix = Matrix().apply { postRotate(image.rotationDegrees.toFloat()) }
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }
        val grey = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val paint = Paint().apply { colorFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) }) }
        Canvas(grey).drawBitmap(bitmap, 0f, 0f, paint)
        return grey
    }

    private fun runTesseract(bitmap: Bitmap): String {
        val png = File.createTempFile("ocr", ".png")
        try {
            FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // Needs a tesseract program with French data on the PATH, where ML Kit recognises text
            // with its own model and no external program.
            val builder = ProcessBuilder("tesseract", png.path, "stdout", "-l", options.language, "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
            builder.environment()["OMP_THREAD_LIMIT"] = "1"
            val process = builder.start()
            val tsv = process.inputStream.bufferedReader(Charsets.UTF_8).readText()
            if (process.waitFor() != 0) throw IOException("tesseract exited with ${process.exitValue()}")
            return tsv
        } finally {
            png.delete()
        }
    }

    private class Word(val key: String, val text: String, val box: Rect)

    private fun parseTsv(tsv: String): Text {
        // Columns: level page block par line word left top width height conf text; level 5 is a word.
        val tessLines = LinkedHashMap<String, MutableList<Word>>()
        for (row in tsv.lineSequence()) {
            val cols = row.split('\t')
            if (cols.size < 12 || cols[0] != "5") continue
            val word = cols[11].trim()
            if (word.isEmpty()) continue
            val left = cols[6].toInt()
            val top = cols[7].toInt()
            val box = Rect(left, top, left + cols[8].toInt(), top + cols[9].toInt())
            val paragraph = "${cols[2]}/${cols[3]}"
            tessLines.getOrPut("$paragraph/${cols[4]}") { mutableListOf() }.add(Word(paragraph, word, box))
        }
        val blocks = mutableListOf<MutableList<Text.Line>>()
        var openParagraph: String? = null
        for (words in tessLines.values) {
            val segments = splitAtWideGaps(words)
            for (segment in segments) {
                val line = Text.Line(segment.joinToString(" ") { it.text }, union(segment.map { it.box }),
                    segment.map { Text.Element(it.text, it.box) })
                // Single lines of one paragraph stay together in a block; each column piece is a block.
                if (segments.size == 1 && openParagraph == words[0].key) blocks.last().add(line)
                else blocks.add(mutableListOf(line))
            }
            openParagraph = if (segments.size == 1) words[0].key else null
        }
        val textBlocks = blocks.map { lines ->
            Text.TextBlock(lines.joinToString("\n") { it.text }, union(lines.mapNotNull { it.boundingBox }), lines)
        }
        return Text(textBlocks.joinToString("\n") { it.text }, textBlocks)
    }

    private fun splitAtWideGaps(words: List<Word>): List<List<Word>> {
        val segments = mutableListOf(mutableListOf(words[0]))
        for (i in 1 until words.size) {
            val previous = words[i - 1].box
            val box = words[i].box
            if (box.left - previous.right > 2 * maxOf(previous.height(), box.height())) segments.add(mutableListOf())
            segments.last().add(words[i])
        }
        return segments
    }

    private fun union(boxes: List<Rect>): Rect = Rect(boxes[0]).apply { boxes.forEach { union(it) } }

    companion object {
        private val executor = Executors.newSingleThreadExecutor { Thread(it, "text-recognizer").apply { isDaemon = true } }
    }
}
