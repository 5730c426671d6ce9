package com.hw.writer.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.hw.writer.data.AppSettings
import com.hw.writer.data.HistoryStore
import com.hw.writer.data.TaskStore
import java.io.File

private fun launchCamera(
    context: Context,
    takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
    captureUri: MutableState<Uri?>,
) {
    val dir = File(context.cacheDir, "captures").apply { mkdirs() }
    // The millisecond timestamp gives each capture its own file, so an earlier photo is never
    // overwritten by a later one.
    val file = File(dir, "cap_${System.currentTimeMillis()}.jpg")
    // The camera app cannot reach cacheDir, so it writes through this content URI. The authority
    // must match the provider declared for this package.
    val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
    // The URI is stored before launching so the result callback knows which file to read.
    setCaptureUri(captureUri, uri)
    takePicture.launch(uri)
}

/** 清空当前图片与识别结果。 */
private fun clearImport(
    items: SnapshotStateList<EditItem>,
    imageUri: MutableState<Uri?>,
    ocrLines: MutableState<List<String>>,
    status: MutableState<String?>,
    showRaw: MutableState<Boolean>,
) {
    setImageUri(imageUri, null)
    items.clear()
    setOcrLines(ocrLines, emptyList())
    setStatus(status, null)
    setShowRaw(showRaw, false)
}

// ============ 状态行 ============

@Composable
private fun StatusRow(status: String, busy: MutableState<Boolean>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (isBusy(busy)) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(10.dp))
        }
        Text(text = status, style = MaterialTheme.typography.bodyMedium)
    }
}

// ============ 控制栏 ============

private fun setChecked(items: SnapshotStateList<EditItem>, index: Int, item: EditItem, c: Boolean) {
    // Replacing the element with a copy is the change SnapshotStateList observes and recomposes
    // on.
    items[index] = item.copy(checked = c)
}

private fun setText(items: SnapshotStateList<EditItem>, index: Int, item: EditItem, v: String) {
    items[index] = item.copy(text = v)
}

@Composable
private fun ControlBar(
    readyCount: Int,
    settings: AppSettings,
    items: SnapshotStateList<EditItem>,
    context: Context,
    store: TaskStore,
    history: HistoryStore,
    listName: MutableState<String>,
    imageUri: MutableState<Uri?>,
    ocrLines: MutableState<List<String>>,
    status: MutableState<String?>,
    busy: MutableState<Boolean>,
    allOn: Boolean,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = {
            val toggle = !allOn
            for (i in 0 until items.size) {
                // Every item gets the same value, taken once from allOn, so a mixed selection
                // becomes all on.
                items[i] = items[i].copy(checked = toggle)
            }
        }) { Text(if (allOn) "全不选" else "全选") }
        Spacer(Modifier.weight(1f))
        Text("$readyCount 条", color = hwSubColor(), style = MaterialTheme.typography.labelLarge)
    }

    HWPrimaryButton(
        text = "写入清单（$readyCount 条）",
        enabled = !isBusy(busy) && readyCount > 0,
    ) {
        writeToStore(items, settings, store, history, context, status, listName, imageUri, ocrLines)
    }
}
