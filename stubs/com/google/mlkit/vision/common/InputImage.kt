// Stand-in for Google ML Kit's InputImage (ML Kit is not served here): holds the image's bytes,
// read through the ContentResolver, for the tesseract-backed TextRecognizer beside it.
package com.google.mlkit.vision.common

import android.content.Context
import android.net.Uri
import java.io.IOException

class InputImage private constructor(internal val bytes: ByteArray) {
    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun fromFilePath(context: Context, imageUri: Uri): InputImage {
            val bytes = context.contentResolver.openInputStream(imageUri)?.use { it.readBytes() }
                ?: throw IOException("cannot open $imageUri")
            return InputImage(bytes)
        }
    }
}
