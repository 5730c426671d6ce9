package com.hw.writer.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.hw.writer.R
import com.hw.writer.data.AppSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Turns an image into editable items. The user picks or photographs an image, HwOcr reads the
 * text, and OcrParser splits it into items the user can edit.
 */
@Composable
fun ImportPage(repo: Repository, holder: Holder) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val settings = repo.settings.cur

    // Computed only once for this screen. A blank holder.tab falls back to today's date as eight
    // digits (yyyyMMdd), and later changes to holder.tab do not reset it.
    val listNameState = remember {
        mutableStateOf(
            holder.tab.ifBlank { java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd")) })
    }
    var listName by listNameState
    val items = remember { mutableStateListOf<EditItem>() }
    var status by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var ocrLines by remember { mutableStateOf<List<String>>(emptyList()) }
    var showRaw by remember { mutableStateOf(false) }

    // 图片 URI：captureUri 给相机写入，imageUri 是正在识别的图
    val captureUri = remember { mutableStateOf<Uri?>(null) }
    val imageUri = remember { mutableStateOf<Uri?>(null) }

    // Runs only after OCR succeeds. busy stays true from recognizeUri until the finally block
    // here, whether parsing succeeds or throws.
    fun parseText(text: String, what: String) {
        status = "识别完成，正在用 AI 解析…"
        scope.launch {
            try {
                // The raw lines are stored before parsing, so they can still be shown when parsing
                // fails or yields nothing.
                ocrLines = text.lines()
                // Reads the latest settings from the flow at parse time, not the value captured
                // when the screen was composed.
                val s = repo.settings.first()
                val list = OcrParser.parse(s, text, listName.trim())
                // Earlier results are replaced, not merged.
                items.clear()
                items.addAll(list)
                status = if (list.isEmpty()) {
                    "没解析到任务。请到「我的 → 识别原文」看一下图里到底有没有字"
                } else {
                    "解析出 ${items.size} 条（$what）。可以改完再保存；不想要的点 − 去掉"
                }
            } catch (e: Throwable) {
                // 解析失败时把提示直接写到页面上
                status = "解析失败：${e.message ?: e.javaClass.simpleName}"
            } finally {
                busy = false
            }
        }
    }

    // Clears the previous result before starting, so old items and raw text never appear next to a
    // new image. An OCR failure clears busy in this callback; a success leaves busy for parseText
    // to clear.
    fun recognizeUri(uri: Uri, what: String) {
        busy = true; items.clear(); ocrLines = emptyList(); showRaw = false
        imageUri.value = uri
        status = "正在识别$what…"
        // OCR 结果从回调里继续往下跑
        HwOcr.recognize(context, uri) { text ->
            text.onFailure { throwable ->
                status = "识别出错：${throwable.message}"; busy = false
            }.onSuccess { parseText(it, what) }
        }
    }

    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        if (uri != null) recognizeUri(uri, "截图")
    }

    val takePicture =
        rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok: Boolean ->
            val uri = captureUri.value
            // captureUri must already hold the Uri handed to the camera at launch. A cancelled
            // shot or a missing Uri only sets a message and does not touch busy.
            if (ok && uri != null) recognizeUri(uri, "拍照") else status = "没拍成。不想用相机就从相册选"
        }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .hwScreenBg()
            .windowInsetsPadding(WindowInsets.statusBars),
        // 底部留出浮动 dock 的空间，内容才不会被挡住
        contentPadding = PaddingValues(start = 14.dp, end = 14.dp, bottom = HW.dockClearance),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // —— AI 服务配置 ——
        item {
            HWCard { settingsCard(settings, listNameState, this) }
        }

        // —— 截图识别 ——
        item {
            HWCard {
                scanCard(
                    scope = scope,
                    context = context,
                    settings = settings,
                    imageUri = imageUri,
                    busy = busy,
                    items = items,
                    status = status,
                    ocrLines = ocrLines,
                    listName = listNameState,
                    takePicture = takePicture,
                    pickImage = pickImage,
                    captureUri = captureUri,
                    showRaw = showRaw,
                    columnScope = this,
                )
            }
        }

        // —— 结果 ——
        status?.let { msg ->
            item { HWCard { statusCard(msg, busy, this) } }
        }

        // —— 识别原文 ——
        if (ocrLines.isNotEmpty()) {
            item {
                HWCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "识别原文（${ocrLines.size} 行）", modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold
                        )
                        TextButton(onClick = { showRaw = !showRaw }) {
                            Text(if (showRaw) "收起原文" else "识别原文")
                        }
                    }
                    if (showRaw) {
                        HWDivider()
                        ocrLines.forEach { line ->
                            Text(
                                line, modifier = Modifier.padding(vertical = 2.dp),
                                style = MaterialTheme.typography.bodySmall, color = hwSubColor()
                            )
                        }
                    }
                }
            }
        }

        // The results card appears only while at least one item exists, so removing the last row
        // hides it.
        if (items.isNotEmpty()) {
            item {
                HWCard {
                    // 解析出来的条目可以直接改，也能自己补
                    HWSectionTitle(R.drawable.ic_hw_listrect, "解析结果")
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Disabled items stay in the list; only enabled ones count as selected.
                        HWHint("已选 ${items.count { it.enabled }} / ${items.size} 条")
                        Spacer(Modifier.weight(1f))
                        TextButton(onClick = { items.add(EditItem("", "")) },
                            content = { Text("加一条") })
                    }
                    HWHint("可以直接改文字和科目；点左边的圆圈决定这条要不要写入")
                    // The toggle and edit callbacks are remembered with keys i and it, so each one
                    // is rebuilt whenever the row's position or content changes.
                    items.forEachIndexed { i, it ->
                        if (i > 0) HWDivider()
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // 不勾就不导入
                            HWCircleCheck(
                                it.enabled,
                                onToggle = remember(i, it) { { checked -> setItemEnabled(items, i, it, checked) } })
                            Spacer(Modifier.width(10.dp))
                            Column(modifier = Modifier.weight(1f)) {
                                if (it.subject.isNotBlank()) {
                                    HWSubjectPill(it.subject)
                                    Spacer(Modifier.height(4.dp))
                                }
                                BasicTextField(
                                    value = it.text,
                                    onValueChange = remember(i, it) { { v -> setItemText(items, i, it, v) } },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 6.dp),
                                    textStyle = MaterialTheme.typography.bodyLarge.copy(
                                        color = MaterialTheme.colorScheme.onSurface
                                    ),
                                )
                            }
                            // Removes by the index captured in this composition. Later rows shift
                            // up and get new indices on the next recomposition.
                            IconButton(
                                onClick = { items.removeAt(i) },
                                content = {
                                    Icon(
                                        painterResource(R.drawable.ic_hw_check),
                                        null,
                                        tint = hwSubColor(),
                                        modifier = Modifier.size(18.dp)
                                    )
                                })
                        }
                    }
                }
            }
        }

    }
}

@Composable
private fun settingsCard(s: AppSettings, listName: MutableState<String>, scope: ColumnScope) = with(scope) {
}

@Composable
private fun scanCard(
    scope: CoroutineScope,
    context: Context,
    settings: AppSettings,
    imageUri: MutableState<Uri?>,
    busy: Boolean,
    items: SnapshotStateList<EditItem>,
    status: String?,
    ocrLines: List<String>,
    listName: MutableState<String>,
    takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
    pickImage: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    captureUri: MutableState<Uri?>,
    showRaw: Boolean,
    columnScope: ColumnScope,
) = with(columnScope) {
}

@Composable
private fun statusCard(msg: String, busy: Boolean, scope: ColumnScope) = with(scope) {
}

/**
 * Looks the item up by equality first, because rows can be added or removed after this callback
 * was remembered, which can leave i stale. It falls back to i when no equal item remains and does
 * nothing if that index is out of range.
 */
private fun setItemEnabled(items: MutableList<EditItem>, i: Int, it: EditItem, v: Boolean) {
    val idx = items.indexOf(it).takeIf { j -> j >= 0 } ?: i
    // The element is replaced with a copy instead of being mutated, so the snapshot list records a
    // change and the row recomposes.
    if (idx in items.indices) items[idx] = it.copy(enabled = v)
}

/**
 * Uses the same lookup as setItemEnabled: an equal item first, then i, and nothing happens when
 * the index is out of range.
 */
private fun setItemText(items: MutableList<EditItem>, i: Int, it: EditItem, v: String) {
    val idx = items.indexOf(it).takeIf { j -> j >= 0 } ?: i
    if (idx in items.indices) items[idx] = it.copy(text = v)
}
