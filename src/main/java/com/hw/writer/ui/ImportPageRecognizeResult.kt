package com.hw.writer.ui

import android.content.Context
import android.net.Uri
import com.hw.writer.ocr.OcrEngine

/** 对图片做文字识别，返回识别出的各行文本。 */
internal suspend fun recognizeResult(context: Context, uri: Uri): List<String> =
    OcrEngine.recognizeLines(context, uri)
