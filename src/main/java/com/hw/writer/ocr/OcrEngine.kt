package com.hw.writer.ocr

import android.content.Context
import android.net.Uri
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/** 本机文字识别（ML Kit 中文识别器），照片不出设备。 */
object OcrEngine {
    /** 返回识别出的各行（已去首尾空白、去空行）；失败时抛给调用方。 */
    suspend fun recognizeLines(context: Context, uri: Uri): List<String> = suspendCancellableCoroutine { cont ->
        // Opening the image can throw for an unreadable uri; that path and the recognizer's
        // failure listener both hand the error to the caller.
        runCatching { InputImage.fromFilePath(context, uri) }
            .onSuccess { image ->
                TextRecognition.getClient(
                    ChineseTextRecognizerOptions.Builder().build()
                ).process(image)
                    .addOnSuccessListener { text ->
                        val lines = text.text.lines()
                        cont.resume(lines.map { it.trim() }.filter { it.isNotEmpty() })
                    }
                    .addOnFailureListener { e ->
                        cont.resumeWithException(e)
                    }
            }
            .onFailure { e ->
                cont.resumeWithException(e)
            }
    }
}
