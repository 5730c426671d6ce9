/*
 * Builds the import screen. The user picks a gallery photo, takes one with the camera, or receives
 * one shared from another app. recognize runs recognizeResult off the main thread, and Parser
 * turns the returned lines into editable EditItem rows; a parsed title can also replace the list
 * name. All page state lives in MutableState holders remembered in ImportPage and passed down by
 * reference, so a write from any helper recomposes the page. The write button calls writeToStore,
 * which adds the chosen texts to TaskStore, optionally records history and schedules reminders,
 * then clears the rows, lines and image. While busy is true, the capture buttons, the re-run
 * button and the write button are disabled.
 */
package com.hw.writer.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.hw.writer.R
import com.hw.writer.core.HistoryRecord
import com.hw.writer.core.ListNames
import com.hw.writer.core.Parser
import com.hw.writer.core.todayDueAt
import com.hw.writer.data.AppSettings
import com.hw.writer.data.HistoryStore
import com.hw.writer.data.TaskStore
import com.hw.writer.notify.Reminder
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Turns an image into editable items. The user picks or photographs an image (or shares one into
 * the app), OcrEngine reads the text, and Parser splits it into items the user can edit and write.
 */
@Composable
fun ImportPage(settings: AppSettings, store: TaskStore, history: HistoryStore, sharedImage: MutableState<Uri?>) {
    // The context serves the content resolver, the FileProvider URI in launchCamera, and Reminder
    // in writeToStore.
    val context = LocalContext.current
    // The scope is bound to this composition, so recognition coroutines launched from it are
    // cancelled when ImportPage leaves composition.
    val scope = rememberCoroutineScope()

    // Starts from the template; a recognized title replaces it.
    val listNameState = remember {
        // remember has no keys here, so the template is rendered once per composition lifetime. A
        // later change to settings.listNameTemplate only shows after the page is recreated.
        mutableStateOf(
            ListNames.render(settings.listNameTemplate))
    }
    // Rows are changed by assigning a copied EditItem at an index, not by mutating one in place,
    // because the snapshot list only sees structural writes.
    val items = remember { mutableStateListOf<EditItem>() }
    // A null status hides the status card entirely.
    val status = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Holds the lines from the last successful recognition; a non-empty list makes the raw-text
    // card appear.
    val ocrLines = remember { mutableStateOf<List<String>>(emptyList()) }
    val showRaw = remember { mutableStateOf(false) }

    // 图片 URI：captureUri 给相机写入，imageUri 是正在识别的图
    val captureUri = remember { mutableStateOf<Uri?>(null) }
    // imageUri drives the thumbnail, the re-run and clear controls, and the source label and image
    // path that writeToStore records.
    val imageUri = remember { mutableStateOf<Uri?>(null) }

    // Runs on-device text recognition on the image and turns its lines into editable items.
    fun recognizeUri(uri: Uri) =
        recognize(items, scope, imageUri, busy, status, context, settings, ocrLines, listNameState, uri)

    // The picker returns null when the user backs out, and in that case the current image and rows
    // are left as they are.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        if (uri != null) recognizeUri(uri)
    }

    // TakePicture only reports success as a Boolean, so the target URI is read back from
    // captureUri, which launchCamera sets before launching. On failure or cancel only the status
    // changes; the previous image and rows stay.
    val takePicture =
        rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok: Boolean ->
            val uri = captureUri.value
            if (ok && uri != null) recognizeUri(uri) else status.value = "没拍成。不想用相机就从相册选"
        }

    // 另一个应用把图片分享进来时，立即识别（一键完成）
    LaunchedEffect(sharedImage.value) {
        // The effect is keyed on the shared URI, so each new share restarts it. The early return
        // covers the restart caused by the reset to null below.
        val u = sharedImage.value ?: return@LaunchedEffect
        // Clearing the holder before recognizing consumes the share once, so recomposition or a
        // re-entry into the effect does not recognize the same image again.
        sharedImage.value = null
        recognizeUri(u)
    }

    // The list takes the remaining height through weight(1f), which keeps the control bar pinned
    // below it.
    Column(Modifier.fillMaxSize()) {
        HWPageTitle("导入作业", "拍张作业照片，自动拆成待办清单")

        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(LocalHWMetrics.current.cardSpacing),
        ) {
            // —— 存到哪里 ——
            item {
                // Passing this hands HWCard's ColumnScope to the helper, so its content lays out
                // as column children.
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
            status.value?.let { msg ->
                item { HWCard { statusCard(msg, busy, this) } }
            }

            // —— 识别原文 ——
            if (ocrLines.value.isNotEmpty()) {
                // This card is present only after a recognition returned at least one line.
                item {
                    HWCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "识别原文（${ocrLines.value.size} 行）", modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold
                            )
                            // Only this button and clearImport change showRaw; clearImport resets
                            // it to false.
                            TextButton(onClick = { showRaw.value = !showRaw.value }) {
                                Text(if (showRaw.value) "收起原文" else "识别原文")
                            }
                        }
                        if (showRaw.value) {
                            HWDivider()
                            ocrLines.value.forEach { line ->
                                Text(
                                    line, modifier = Modifier.padding(vertical = 2.dp),
                                    style = MaterialTheme.typography.bodySmall, color = hwSubColor()
                                )
                            }
                        }
                    }
                }
            }

            // The rows card exists only while items is non-empty, so deleting the last row removes
            // both it and the control bar.
            if (items.isNotEmpty()) {
                item {
                    HWCard {
                        // 解析出来的条目可以直接改，也能自己补
                        HWSectionTitle(R.drawable.ic_hw_listrect, "解析结果")
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // This count includes checked rows with blank text, while the control
                            // bar count excludes them. For example, three rows, all checked, one
                            // blank, shows 3 here but 2 below.
                            HWHint("已选 ${items.count { it.enabled }} / ${items.size} 条")
                            Spacer(Modifier.weight(1f))
                            // The new row has empty subject and text. A blank row is never
                            // written, whatever its checkbox says.
                            TextButton(onClick = { items.add(EditItem("", "")) },
                                content = { Text("加一条") })
                        }
                        HWHint("可以直接改文字和科目；点左边的圆圈决定这条要不要写入")
                        // The toggle and edit callbacks are remembered with keys i and item, so each one
                        // is rebuilt whenever the row's position or content changes.
                        items.forEachIndexed { i, item ->
                            if (i > 0) HWDivider()
                            // Each row has three parts: a toggle, a subject pill with an editable
                            // text field, and a delete button.
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // 不勾就不导入
                                HWCircleCheck(
                                    item.enabled,
                                    onToggle = remember(i, item) { { checked -> setItemEnabled(items, i, item, checked) } })
                                Spacer(Modifier.width(10.dp))
                                Column(modifier = Modifier.weight(1f)) {
                                    // The pill is skipped for blank subjects, which includes rows
                                    // added by hand.
                                    if (item.subject.isNotBlank()) {
                                        HWSubjectPill(item.subject)
                                        Spacer(Modifier.height(4.dp))
                                    }
                                    // Every keystroke replaces the whole row through setItemText,
                                    // which changes the item key of the remembered callbacks and
                                    // rebuilds them.
                                    BasicTextField(
                                        value = item.text,
                                        onValueChange = remember(i, item) { { v -> setItemText(items, i, item, v) } },
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(vertical = 6.dp),
                                        textStyle = MaterialTheme.typography.bodyLarge.copy(
                                            color = MaterialTheme.colorScheme.onSurface
                                        ),
                                    )
                                }
                                // Removal uses the captured index i. Rows after it shift up one
                                // place, and their callbacks are rebuilt because i is one of their
                                // keys.
                                TextButton(
                                    onClick = { items.removeAt(i) },
                                    content = {
                                        Icon(
                                            painterResource(R.drawable.ic_hw_trash),
                                            null,
                                            tint = hwSubColor(),
                                            modifier = Modifier.size(18.dp)
                                        )
                                        Text("删除", color = hwSubColor())
                                    })
                            }
                        }
                    }
                }
            }
        }

        // The control bar appears only while there is at least one row.
        if (items.isNotEmpty()) {
            // This uses the same filter as writeToStore, so the number on the button matches what
            // a write will pass to the store.
            val enabledCount = items.count { it.enabled && it.text.isNotBlank() }
            // Decides whether the bar button selects all or clears all. It is true for an empty
            // list, but the bar is not shown then.
            val allEnabled = items.all { it.enabled }
            HWControlBar {
                ControlBar(enabledCount, settings, items, context, store, history, listNameState, imageUri, ocrLines, status, busy, allEnabled)
            }
        }
    }
}

/**
 * Adapts the name state holder to StorageSection's value-and-callback form.
 */
@Composable
private fun settingsCard(s: AppSettings, listName: MutableState<String>, scope: ColumnScope) = with(scope) {
    StorageSection(s, listName.value) { listName.value = it }
}

/**
 * Forwards every holder unchanged to importPageCardContent inside the card's column scope.
 */
@Composable
private fun scanCard(
    scope: CoroutineScope,
    context: Context,
    settings: AppSettings,
    imageUri: MutableState<Uri?>,
    busy: MutableState<Boolean>,
    items: SnapshotStateList<EditItem>,
    status: MutableState<String?>,
    ocrLines: MutableState<List<String>>,
    listName: MutableState<String>,
    takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
    pickImage: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    captureUri: MutableState<Uri?>,
    showRaw: MutableState<Boolean>,
    columnScope: ColumnScope,
) = with(columnScope) {
    importPageCardContent(scope, context, settings, imageUri, busy, items, status, ocrLines, listName, takePicture, pickImage, captureUri, showRaw)
}

@Composable
private fun statusCard(msg: String, busy: MutableState<Boolean>, scope: ColumnScope) = with(scope) {
    StatusRow(msg, busy)
}

/**
 * The row is located by equality first, falling back to the captured index if it is not found.
 * Rows that are equal resolve to the first match. If neither index is valid, for example a stale i
 * of 5 in a three-row list, nothing is written.
 */
private fun setItemEnabled(items: MutableList<EditItem>, i: Int, item: EditItem, v: Boolean) {
    val idx = items.indexOf(item).takeIf { j -> j >= 0 } ?: i
    if (idx in items.indices) items[idx] = item.copy(enabled = v)
}

/**
 * Uses the same lookup as setItemEnabled, but replaces only the text.
 */
private fun setItemText(items: MutableList<EditItem>, i: Int, item: EditItem, v: String) {
    val idx = items.indexOf(item).takeIf { j -> j >= 0 } ?: i
    if (idx in items.indices) items[idx] = item.copy(text = v)
}

/**
 * The order of steps is fixed. State is marked synchronously, the text is read on a background
 * dispatcher, and the results are applied back on the scope's dispatcher.
 */
private fun recognize(
    items: SnapshotStateList<EditItem>,
    scope: kotlinx.coroutines.CoroutineScope,
    imageUri: MutableState<Uri?>,
    busy: MutableState<Boolean>,
    status: MutableState<String?>,
    context: Context,
    settings: AppSettings,
    ocrLines: MutableState<List<String>>,
    listName: MutableState<String>,
    uri: Uri,
) {
    // The image is set before recognition starts, so the thumbnail updates while the spinner is
    // showing.
    imageUri.value = uri
    busy.value = true
    status.value = "正在识别…"
    // Old rows are cleared at once. ocrLines is only replaced on success, so after a failure the
    // previous raw text stays visible.
    items.clear()
    // Everything after withContext runs back on the composition scope's dispatcher, which is where
    // the state writes below happen.
    scope.launch {
        // Any exception from recognizeResult is turned into the failure branch instead of escaping
        // the coroutine.
        runCatching {
                // Dispatchers.Default keeps the recognition work off the main thread.
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Default) {
                    recognizeResult(context, uri)
                }
            }
            .onSuccess { lines ->
                ocrLines.value = lines
                // The user's configured subjects are passed so Parser can tag each item with one.
                val parsed = Parser.parse(lines, settings.subjects)
                items.addAll(parsed.items.map { EditItem(it.subject, it.text) })
                // A blank or missing parsed title leaves whatever name the user or the template
                // supplied.
                if (!parsed.title.isNullOrBlank()) listName.value = parsed.title
                // The first match wins. For example, 5 lines with 0 parsed items takes the second
                // branch; 0 lines takes the first branch, even though items is also empty then.
                status.value = when {
                    lines.isEmpty() -> "没读到任何文字，换张更清楚的照片试试"
                    items.isEmpty() -> "读到 ${lines.size} 行文字，但没匹配到作业条目，点「看原文」检查"
                    else -> "识别到 ${items.size} 条作业"
                }
            }
            .onFailure { status.value = "识别失败：${it.message ?: it.javaClass.simpleName}" }
        // busy is cleared after either outcome, which re-enables the capture chips and the write
        // button.
        busy.value = false
    }
}

/**
 * Runs synchronously on the caller's thread when the write button is pressed.
 */
private fun writeToStore(
    items: SnapshotStateList<EditItem>,
    settings: AppSettings,
    store: TaskStore,
    history: HistoryStore,
    context: Context,
    status: MutableState<String?>,
    listName: MutableState<String>,
    imageUri: MutableState<Uri?>,
    ocrLines: MutableState<List<String>>,
) {
    // Only the text of each chosen row is passed on; the subject on each row is dropped.
    val chosen = items
        .filter { it.enabled && it.text.isNotBlank() }
        .map { it.text }
    // When nothing is chosen, the store is not touched and the rows stay on screen for further
    // editing.
    if (chosen.isEmpty()) {
        status.value = "没有勾选任何条目"
        return
    }
    // A name cleared by the user falls back to a fresh rendering of the template.
    val name = listName.value.ifBlank { ListNames.render(settings.listNameTemplate) }
    // The due time is computed for today from the configured hour and minute and passed as a
    // string. It is null when reminders are off.
    val due = if (settings.dueEnabled) todayDueAt(settings.dueHour, settings.dueMinute).toString() else null
    // Rows entered by hand with no image get a fixed label as their source instead of a URI
    // segment.
    val source = imageUri.value?.lastPathSegment ?: "手动"
    // store.add reports how many texts were added and how many were skipped, with settings.dedupe
    // passed through.
    val (added, skipped) = store.add(chosen, name, due, source, settings.dedupe)

    // A record is kept only when history saving is on. It keeps the full chosen list even if some
    // of those texts were skipped as duplicates.
    if (settings.saveHistory) {
        history.add(
            HistoryRecord(
                listName = name,
                written = added,
                skipped = skipped,
                items = chosen,
                imagePath = imageUri.value?.toString(),
            ),
        )
    }

    // 设置提醒：到期时间
    if (settings.dueEnabled && Reminder.canNotify(context)) {
        // Every unfinished task in the named list that has a due instant gets a reminder. This
        // includes tasks written to that list earlier, not only the ones just added.
        store.find(name)?.tasks?.filter { !it.done }?.forEach { it.dueInstant?.let { at -> Reminder.schedule(context, it.id, it.title, name, at.toEpochMilli()) } }
    }

    // The minute is zero-padded, so hour 20 and minute 5 show as 20:05.
    status.value = buildString {
        append("已写入「$name」$added 条")
        if (skipped > 0) append("，跳过 $skipped 条重复")
        if (settings.dueEnabled) append("；到期提醒 ${settings.dueHour}:${"%02d".format(settings.dueMinute)}")
    }
    // 清理，准备下一次
    items.clear()
    // The list name is not reset, so a following import writes to the same list unless the user
    // edits it.
    ocrLines.value = emptyList()
    imageUri.value = null
}

// Storage section of the import page: a title, an editable list name field
// and a hint about the due reminder.
@Composable
private fun StorageSection(settings: AppSettings, listName: String, onChangeName: (String) -> Unit) {
    HWSectionTitle(R.drawable.ic_hw_tray, "存到哪里")
    val style = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurface)
    // In glass mode the field gets a faint translucent tint; otherwise it uses the page color.
    val fieldBg = if (LocalHWMetrics.current.glass) MaterialTheme.colorScheme.onSurface.copy(alpha = 0.05f) else hwPageColor()
    BasicTextField(
        value = listName,
        onValueChange = onChangeName,
        singleLine = true,
        textStyle = style,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(LocalHWMetrics.current.insetRadius))
            .background(fieldBg)
            .padding(horizontal = 14.dp, vertical = 14.dp),
    )
    // The hint repeats the due time in the same zero-padded format used by writeToStore's status
    // message.
    val dueHint = if (settings.dueEnabled) {
        "写入本机清单；到期提醒 ${settings.dueHour}:${"%02d".format(settings.dueMinute)} 用通知提醒你"
    } else "写入本机清单；当前未开启到期提醒（见「设置」）"
    HWHint(dueHint)
}

/**
 * Lays out the photo header, the thumbnail or placeholder, and the capture chips. The chips are
 * disabled while recognition runs.
 */
@Composable
private fun ColumnScope.importPageCardContent(
    scope: CoroutineScope, context: Context, settings: AppSettings,
    imageUri: MutableState<Uri?>, busy: MutableState<Boolean>, items: SnapshotStateList<EditItem>,
    status: MutableState<String?>, ocrLines: MutableState<List<String>>,
    listName: MutableState<String>, takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
    pickImage: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    captureUri: MutableState<Uri?>, showRaw: MutableState<Boolean>
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically) {
        HWSectionTitle(R.drawable.ic_hw_photo, "作业照片")
        // Re-running is offered only while an image is selected, and it reuses recognize with the
        // current URI.
        if (imageUri.value != null) {
            Spacer(Modifier.weight(1f))
            TextButton(
                onClick = { imageUri.value?.let { uri -> recognize(items, scope, imageUri, busy, status, context, settings, ocrLines, listName, uri) } },
                enabled = !busy.value
            ) { HWIcon(R.drawable.ic_hw_text, 14, HWColors.textActionIcon); Text("重新识别") }
        }
    }
    // decodeThumb runs synchronously during composition; it returns null for a missing URI or an
    // unreadable image.
    val uri = imageUri.value
    // The thumbnail is decoded again only when the selected image changes.
    val bmp = remember(uri) { decodeThumb(context, imageUri.value) }

    // When decoding fails or no image is set, the dashed placeholder is shown instead.
    if (bmp != null) {
        HWInset {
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
        HWSoftChip("拍照", Modifier.weight(1f), enabled = !busy.value,
            leadingIcon = ImageVector.vectorResource(R.drawable.ic_hw_camera),
            onClick = { launchCamera(context, takePicture, captureUri) })
        HWSoftChip("相册", Modifier.weight(1f), enabled = !busy.value,
            leadingIcon = ImageVector.vectorResource(R.drawable.ic_hw_photo),
            onClick = { pickImage.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) })
        if (imageUri.value != null) {
            // The clear chip appears only while an image is selected, and it is disabled during
            // recognition.
            HWSoftChip("清空", Modifier.weight(1f), !busy.value, false,
                leadingIcon = ImageVector.vectorResource(R.drawable.ic_hw_trash),
                onClick = { clearImport(items, imageUri, ocrLines, status, showRaw) })
        }
    }
}

private fun launchCamera(
    context: Context,
    takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
    captureUri: MutableState<Uri?>,
) {
    // mkdirs returns false when the folder already exists, and that is ignored here.
    val dir = File(context.cacheDir, "captures").apply { mkdirs() }
    // The millisecond timestamp gives each capture its own file, so earlier captures are not
    // overwritten.
    val file = File(dir, "cap_${System.currentTimeMillis()}.jpg")
    // The authority must match a FileProvider declared for this package, or getUriForFile throws.
    val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
    // Storing the URI must happen before launch, because the result callback only receives a
    // Boolean.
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
    // Resets every import holder, including status, which removes the status card. The list name
    // is left unchanged.
    setImageUri(imageUri, null)
    items.clear()
    setOcrLines(ocrLines, emptyList())
    setStatus(status, null)
    setShowRaw(showRaw, false)
}

// ============ 状态行 ============

@Composable
private fun StatusRow(status: String, busy: MutableState<Boolean>) {
    // The spinner is shown only while busy, so finished or failed messages appear without it.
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
    // The index must lie within items.indices, otherwise the list's set call throws.
    items[index] = item.copy(enabled = c)
}

private fun setText(items: SnapshotStateList<EditItem>, index: Int, item: EditItem, v: String) {
    items[index] = item.copy(text = v)
}

/**
 * readyCount is computed by the caller with the same filter writeToStore uses.
 */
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
        // The toggle uses the allOn value captured at composition. Pressing it when every row is
        // checked unchecks them all; otherwise it checks them all.
        TextButton(onClick = {
            val toggle = !allOn
            for (i in 0 until items.size) {
                items[i] = items[i].copy(enabled = toggle)
            }
        }) { Text(if (allOn) "全不选" else "全选") }
        Spacer(Modifier.weight(1f))
        Text("$readyCount 条", color = hwSubColor(), style = MaterialTheme.typography.labelLarge)
    }

    // The button is disabled while recognition runs, so a write cannot interleave with a row list
    // that is being refilled.
    HWPrimaryButton(
        text = "写入清单（$readyCount 条）",
        enabled = !isBusy(busy),
    ) {
        writeToStore(items, settings, store, history, context, status, listName, imageUri, ocrLines)
    }
}

// Dashed drop zone that lays its content out in a centered column.
@Composable
private fun HWDropZone(content: @Composable ColumnScope.() -> Unit) {
    val m = LocalHWMetrics.current
    val shape = RoundedCornerShape(m.insetRadius)
    val dash = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.22f)
    val bg = if (m.glass) MaterialTheme.colorScheme.onSurface.copy(alpha = 0.04f) else hwPageColor()
    Column(
        Modifier
            .fillMaxWidth()
            .height(170.dp)
            .clip(shape)
            .background(bg, shape)
            .drawBehind {
                // Drawing units here are pixels: a 3px stroke with 16px dashes and 14px gaps,
                // traced around the column's rounded bounds.
                val stroke = Stroke(
                    width = 3f,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(16f, 14f)),
                )
                drawRoundRect(
                    color = dash,
                    cornerRadius = CornerRadius(m.insetRadius.toPx()),
                    style = stroke,
                )
            },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content,
    )
}

// Circular toggle: filled with the primary color and showing a check icon when selected.
@Composable
fun HWCircleCheck(checked: Boolean, onToggle: (Boolean) -> Unit) {
    // onToggle always receives the opposite of the current checked value; the caller decides
    // whether to store it.
    Box(
        modifier = Modifier
            .size(22.dp)
            .clip(CircleShape)
            .background(if (checked) MaterialTheme.colorScheme.primary else Color.Transparent, CircleShape)
            .border(
                1.5.dp,
                if (checked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                CircleShape,
            )
            .clickable { onToggle(!checked) },
        contentAlignment = Alignment.Center,
    ) {
        if (checked) {
            Icon(
                ImageVector.vectorResource(R.drawable.ic_hw_check),
                contentDescription = "已选中",
                modifier = Modifier.size(14.dp),
                tint = Color.White,
            )
        }
    }
}

@Composable
fun HWSubjectPill(subject: String) {
    val containerColor = MaterialTheme.colorScheme.primary
    // The background is the primary color at 13% alpha, and the label is full primary, so the pill
    // follows the theme.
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
    // Each decode opens its own stream, because the bounds pass consumes the first one.
    return runCatching {
        val opts0 = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts0) }
        var s = 1
        val max = maxOf(opts0.outWidth, opts0.outHeight)
        // For a 4000×3000 image: 4000/2 = 2000 and 4000/4 = 1000 are both above 900, then 4000/8 =
        // 500 stops the loop, giving s = 4 and about 1000×750. A failed bounds read leaves s at 1.
        while (max / (s * 2) > 900) s *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = s }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
    }.getOrNull()
}

/**
 * These setters only assign the holder's value; each write recomposes the readers of that holder.
 */
private fun setCaptureUri(state: MutableState<Uri?>, uri: Uri) {
    state.value = uri
}

private fun setImageUri(state: MutableState<Uri?>, uri: Uri?) {
    state.value = uri
}

private fun setOcrLines(state: MutableState<List<String>>, lines: List<String>) {
    state.value = lines
}

private fun setStatus(state: MutableState<String?>, text: String?) {
    state.value = text
}

private fun setShowRaw(state: MutableState<Boolean>, show: Boolean) {
    state.value = show
}

/**
 * Reads the flag during composition, so callers recompose whenever busy changes.
 */
private fun isBusy(state: MutableState<Boolean>): Boolean = state.value
