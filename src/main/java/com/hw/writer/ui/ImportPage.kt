package com.hw.writer.ui

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import com.hw.writer.core.ListNames
import com.hw.writer.data.AppSettings
import com.hw.writer.data.HistoryStore
import com.hw.writer.data.TaskStore
import kotlinx.coroutines.launch

@Composable
fun ImportPage(settings: AppSettings, store: TaskStore, history: HistoryStore, sharedImage: MutableState<Uri?>) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var imageUri by remember { mutableStateOf<Uri?>(null) }
    var ocrLines by remember { mutableStateOf(listOf<String>()) }
    val items = remember { mutableStateListOf<EditItem>() }
    var listName by remember { mutableStateOf(ListNames.render(settings.listNameTemplate)) }
    var busy by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<String?>(null) }
    var showRaw by remember { mutableStateOf(false) }

    // Runs on-device text recognition on the image and turns its lines into editable items.
    fun recognize(uri: Uri) {
        // Stored first so 重新识别 can rerun on the same image.
        imageUri = uri
        // While busy, every button that starts recognition or edits the list is disabled until a
        // listener or the failure branch clears it.
        busy = true
        status = "识别中…"
        scope.launch {
            // Opening the image can throw for an unreadable uri; that path and the recognizer's
            // failure listener both reset busy and show the error.
            runCatching { InputImage.fromFilePath(context, uri) }
                .onSuccess { image ->
                    TextRecognition.getClient(
                        ChineseTextRecognizerOptions.Builder().build()
                    ).process(image)
                        .addOnSuccessListener { text ->
                            val lines = text.text.lines()
                            // Keeps every recognized line, blanks included, for the raw-text view.
                            ocrLines = lines
                            items.clear()
                            // Blank lines are dropped and duplicates removed before trimming, so
                            // "a" and "a " still give two items with the same text.
                            items += lines.filter { it.isNotBlank() }.distinct().map { EditItem(text = it.trim()) }
                            // Re-rendered on each recognition, replacing any name typed for the
                            // previous result.
                            listName = ListNames.render(settings.listNameTemplate)
                            busy = false
                            status = "识别完成，共 ${items.size} 项"
                        }
                        .addOnFailureListener { e ->
                            busy = false
                            status = "识别失败：${e.message}"
                        }
                }
                .onFailure { e ->
                    busy = false
                    status = "识别失败：${e.message}"
                }
        }
    }

    // The picker returns null when the user cancels; nothing is recognized then.
    val pickImage = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri -> if (uri != null) recognize(uri) }

    var captureUri by remember { mutableStateOf<Uri?>(null) }
    // TakePicture reports only success, so the target uri is kept in captureUri to know which file
    // to recognize.
    val takePicture = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { ok -> if (ok) captureUri?.let { recognize(it) } }

    // 另一个应用把图片分享进来时，立即识别（一键完成）
    LaunchedEffect(sharedImage.value) {
        val u = sharedImage.value ?: return@LaunchedEffect
        // Cleared before recognizing so the same shared image is handled once; the cleared value
        // relaunches this effect, which then returns early.
        sharedImage.value = null
        recognize(u)
    }

    Column(Modifier.fillMaxSize()) {
        HWPageTitle("导入作业", "拍张作业照片，自动拆成待办清单")

        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The page switches on items, not on having an image: a recognition with no non-blank
            // lines stays on the capture card, showing 0 items.
            if (items.isEmpty()) {
                item {
                    Card(HW.card) {
                        Column(Modifier.padding(HW.space3), verticalArrangement = Arrangement.spacedBy(HW.space2)) {
                            HWPrimaryButton(
                                text = if (busy) "识别中…" else "拍照导入",
                                onClick = {
                                    val uri = context.makeCaptureUri()
                                    captureUri = uri
                                    takePicture.launch(uri)
                                },
                                enabled = !busy,
                            )
                            HWSecondaryButton(
                                text = "从相册选择",
                                onClick = {
                                    pickImage.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                                },
                                enabled = !busy,
                            )
                            if (status != null) {
                                Text(status!!, style = HW.body, color = HW.palette.textSecondary)
                            }
                        }
                    }
                }
            } else {
                item {
                    Card(HW.card) {
                        Column(Modifier.padding(HW.space3), verticalArrangement = Arrangement.spacedBy(HW.space2)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(
                                    HwIcons.Doc,
                                    contentDescription = null,
                                    tint = HW.palette.accent,
                                    modifier = Modifier.size(HW.size.iconListSm),
                                )
                                Spacer(Modifier.width(HW.space2))
                                Text("识别结果", style = HW.strong, color = HW.palette.textPrimary)
                                Spacer(Modifier.width(HW.space1))
                                Text(
                                    if (showRaw) "收起原文" else "查看原文",
                                    style = HW.small,
                                    color = HW.palette.accent,
                                    modifier = Modifier.clickable { showRaw = !showRaw },
                                )
                                Spacer(Modifier.weight(1f))
                                Text("${items.size} 项", style = HW.small, color = HW.palette.textTertiary)
                            }
                            if (showRaw) {
                                Text(ocrLines.joinToString("\n"), style = HW.small, color = HW.palette.textSecondary)
                            }
                            Text("生成清单名", style = HW.caption, color = HW.palette.textTertiary)
                            HWTextInput(
                                value = listName,
                                onValueChange = { listName = it },
                                placeholder = "输入清单名",
                            )
                            // Rerunning clears all current items, discarding any edits or toggles.
                            HWSecondaryButton(
                                text = if (busy) "识别中…" else "重新识别",
                                onClick = { imageUri?.let { recognize(it) } },
                                enabled = !busy && imageUri != null,
                            )
                            if (status != null) {
                                Text(status!!, style = HW.body, color = HW.palette.textSecondary)
                            }
                        }
                    }
                }

                // Rows are keyed by that stable id, so replacing an element with a copy updates
                // the row in place instead of recreating it and its text field.
                itemsIndexed(items, key = { _, it -> it.id }) { index, item ->
                    Card(HW.card) {
                        // Blank text shows a placeholder here and is always skipped when the list
                        // is generated.
                        HWListItem(
                            title = item.text.ifBlank { "（空）" },
                            checked = item.enabled,
                            onCheckedChange = {
                                items[index] = item.copy(enabled = !item.enabled)
                            },
                            onTitleChange = { items[index] = item.copy(text = it) },
                        )
                    }
                }

            }
        }

        if (items.isNotEmpty()) {
            // Uses the same filter as the save step, so the button label matches the number of
            // tasks saved.
            val enabledCount = items.count { it.enabled && it.text.isNotBlank() }
            // When every item is enabled the button clears all; otherwise it enables all,
            // including blank ones.
            val allEnabled = items.all { it.enabled }
            HWControlBar {
                HWSecondaryButton(
                    text = if (allEnabled) "全不选" else "全选",
                    onClick = {
                        val target = !allEnabled
                        for (i in items.indices) items[i] = items[i].copy(enabled = target)
                    },
                    enabled = !busy,
                )
                // A blank name falls back to the template. After saving, the page state is reset
                // so it returns to the empty capture card with a fresh name.
                HWPrimaryButton(
                    text = "生成清单（$enabledCount 项）",
                    onClick = {
                        val texts = items.filter { it.enabled && it.text.isNotBlank() }.map { it.text.trim() }
                        val name = listName.ifBlank { ListNames.render(settings.listNameTemplate) }
                        store.addList(name, texts)
                        history.record(name, texts.size)
                        Toast.makeText(context, "已生成清单", Toast.LENGTH_SHORT).show()
                        items.clear()
                        ocrLines = emptyList()
                        imageUri = null
                        status = null
                        listName = ListNames.render(settings.listNameTemplate)
                    },
                    enabled = enabledCount > 0 && !busy,
                )
            }
        }
    }
}


/**
 * The id comes from a counter only when an item is constructed; copy() carries the existing id
 * over, so an edited or toggled item keeps its identity.
 */
private data class EditItem(val id: Long = ids++, val text: String, val enabled: Boolean = true) {
    companion object { private var ids = 0L }
}
