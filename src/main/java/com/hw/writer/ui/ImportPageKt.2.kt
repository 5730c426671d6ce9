package com.hw.writer.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import com.hw.writer.R
import com.hw.writer.data.AppSettings
import kotlinx.coroutines.CoroutineScope

@Composable
private fun ColumnScope.importPageCardContent(
    scope: CoroutineScope, context: Context, settings: AppSettings,
    imageUri: MutableState<Uri?>, busy: MutableState<Boolean>, items: SnapshotStateList<WorkItem>,
    status: MutableState<String?>, ocrLines: MutableState<List<String>>,
    listName: MutableState<String>, takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
    pickImage: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    captureUri: MutableState<Uri?>, showRaw: MutableState<Boolean>
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically) {
        HWSectionTitle(R.drawable.ic_hw_photo, "作业照片")
        if (imageUri.value != null) {
            Spacer(Modifier.weight(1f))
            // Disabled while busy so a second recognition cannot start over a running one.
            TextButton(
                onClick = { imageUri.value?.let { uri -> recognize(items, scope, imageUri, busy, status, context, settings, ocrLines, listName, uri) } },
                enabled = !busy.value
            ) { HWIcon(R.drawable.ic_hw_text, 14, HWColors.Kaiming) }
        }
    }
    // Read once so the thumbnail cache is keyed on the selected image; decodeThumb is passed the
    // same value during this composition.
    val uri = imageUri.value
    // The thumbnail is decoded again only when the selected image changes.
    val bmp = remember(uri) { decodeThumb(context, imageUri.value) }

    // A null bitmap means no image is selected or decoding produced nothing; both show the drop
    // zone.
    if (bmp != null) {
        HWInset {
            // Fixed 190dp height; Fit keeps the photo's aspect ratio inside it, leaving empty
            // bands instead of cropping.
            Box(Modifier.fillMaxWidth().height(190.dp).padding(6.dp), contentAlignment = Alignment.Center) {
                Image(bitmap = bmp.asImageBitmap(), contentDescription = "已选作业照片",
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            }
        }
    } else {
        HWDropZone { }
    }

    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top) {
        // Capture and gallery are disabled while busy, so the image cannot change under a running
        // recognition.
        HWSoftChip("拍照", Modifier.weight(1f), enabled = !busy.value,
            leadingIcon = ImageVector.vectorResource(R.drawable.ic_hw_camera),
            onClick = { captureWithCamera(context, takePicture, captureUri) })
        HWSoftChip("相册", Modifier.weight(1f), enabled = !busy.value,
            leadingIcon = ImageVector.vectorResource(R.drawable.ic_hw_photo),
            onClick = { pickImage.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) })
        // Clearing is only offered when an image is selected.
        if (imageUri.value != null) {
            HWSoftChip("清空", Modifier.weight(1f), !busy.value, false,
                leadingIcon = ImageVector.vectorResource(R.drawable.ic_hw_trash),
                onClick = { clearImage(items, imageUri, ocrLines, status, showRaw) })
        }
    }
}
