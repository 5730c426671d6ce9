// Stand-in for Google ML Kit's TextRecognition (ML Kit is not served here): the recognizer hands
// the image to Debian's tesseract (chi_sim+eng) on a background thread and returns what it read.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

interface TextRecognizerOptionsInterface

interface TextRecognizer {
    fun process(image: InputImage): Task<Text>
}

object TextRecognition {
    private val worker = Executors.newSingleThreadExecutor()

    @JvmStatic
    fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer = object : TextRecognizer {
        override fun process(image: InputImage): Task<Text> = Tasks.call(worker) { Text(tesseract(image.bytes)) }
    }

    private fun tesseract(bytes: ByteArray): String {
        val input = File.createTempFile("ocr", ".img")
        val errors = File.createTempFile("ocr", ".err")
        try {
            input.writeBytes(bytes)
            val pb = ProcessBuilder(
                "tesseract", input.path, "stdout", "-l", "chi_sim+eng", "-c", "preserve_interword_spaces=1",
            ).redirectError(errors)
            // One OpenMP thread: spinning worker threads crawl on a busy two-core machine.
            pb.environment()["OMP_THREAD_LIMIT"] = "1"
            val p = pb.start()
            val out = p.inputStream.bufferedReader().readText()
            if (p.waitFor() != 0) throw IOException("tesseract: " + errors.readText().trim())
            return out
        } finally {
            input.delete()
            errors.delete()
        }
    }
}
