package com.hw.writer.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun HWSubjectPill(subject: String) {
    // One colour drives both the 13% alpha fill and the text, so the pill stays tinted to the
    // theme primary.
    val containerColor = MaterialTheme.colorScheme.primary
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(7.dp))
            .background(containerColor.copy(alpha = 0.13f))
            .padding(horizontal = 7.dp, vertical = 2.dp)
    ) {
        Text(
            text = subject,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Medium,
            color = containerColor
        )
    }
}

// Reads the image bounds first, then decodes with a power-of-two sample size so the
// longer side stays around 900px. Any failure yields null.
private fun decodeThumb(context: Context, uri: Uri?): android.graphics.Bitmap? {
    if (uri == null) return null
    return runCatching {
        val opts0 = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This pass fills only outWidth/outHeight and consumes the stream, so the decode below
        // opens a fresh one.
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts0) }
        var s = 1
        val max = maxOf(opts0.outWidth, opts0.outHeight)
        // Stops once halving again would bring the longer side to 900 or less. For example, 4000px
        // gives s=4 and a 1000px side, and anything up to 1800px keeps s=1.
        while (max / (s * 2) > 900) s *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = s }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
    }.getOrNull()
}
