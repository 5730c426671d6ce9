package com.hw.writer.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.hw.writer.core.HistoryRecord
import com.hw.writer.core.ListNames
import com.hw.writer.core.Parser
import com.hw.writer.core.todayDueAt
import com.hw.writer.data.AppSettings
import com.hw.writer.data.HistoryStore
import com.hw.writer.data.TaskStore
import com.hw.writer.notify.Reminder
import kotlinx.coroutines.launch

private fun recognize(
    items: SnapshotStateList<EditItem>,
    scope: kotlinx.coroutines.CoroutineScope,
    imageUri: MutableState<Uri?>,
    busy: MutableState<Boolean>,
    status: MutableState<String>,
    context: Context,
    settings: AppSettings,
    ocrLines: MutableState<List<String>>,
    listName: MutableState<String>,
    uri: Uri,
) {
    imageUri.value = uri
    busy.value = true
    status.value = "正在识别…"
    // Old entries are cleared before launching so results from a previous photo never mix with the
    // new ones.
    items.clear()
    scope.launch {
        val result = runCatching {
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Default) {
                    recognizeText(context, uri)
                }
            }
        result
            .onSuccess { lines ->
                ocrLines.value = lines
                val parsed = Parser.parse(lines, settings.subjects)
                items.addAll(parsed.items.map { EditItem(it.subject, it.text) })
                // A blank recognized title keeps the name the user already has.
                if (!parsed.title.isNullOrBlank()) listName.value = parsed.title
                status.value = when {
                    lines.isEmpty() -> "没读到任何文字，换张更清楚的照片试试"
                    items.isEmpty() -> "读到 ${lines.size} 行文字，但没匹配到作业条目，点「看原文」检查"
                    else -> "识别到 ${items.size} 条作业"
                }
            }
            .onFailure { status.value = "识别失败：${it.message ?: it.javaClass.simpleName}" }
        // This runs after both success and failure because runCatching catches the error, so busy
        // never stays stuck on true.
        busy.value = false
    }
}

private fun writeToStore(
    items: SnapshotStateList<EditItem>,
    settings: AppSettings,
    store: TaskStore,
    history: HistoryStore,
    context: Context,
    status: MutableState<String>,
    listName: MutableState<String>,
    imageUri: MutableState<Uri?>,
    ocrLines: MutableState<List<String>>,
) {
    val chosen = items
        .filter { it.enabled && it.text.isNotBlank() }
        .map { it.text }
    // Returns before touching the store, so the picture, OCR lines and entries stay for the user
    // to fix.
    if (chosen.isEmpty()) {
        status.value = "没有勾选任何条目"
        return
    }
    val name = listName.value.ifBlank { ListNames.render(settings.listNameTemplate) }
    val due = if (settings.dueEnabled) todayDueAt(settings.dueHour, settings.dueMinute).toString() else null
    val source = imageUri.value?.lastPathSegment ?: "手动"
    val (added, skipped) = store.add(chosen, name, due, source, settings.dedupe)

    if (settings.saveHistory) {
        history.add(
            HistoryRecord(
                listName = name,
                addedCount = added,
                skippedDup = skipped,
                items = chosen,
                source = imageUri.value?.toString(),
            ),
        )
    }

    // 设置提醒：到期时间
    if (settings.dueEnabled && Reminder.canNotify(context)) {
        // This schedules every unfinished task with a due time in the named list, not only the
        // ones just added, so earlier tasks in that list are scheduled again.
        store.find(name)?.tasks?.filter { !it.done }?.forEach { it.dueInstant?.let { at -> Reminder.schedule(context, it.id, it.title, name, at.toEpochMilli()) } }
    }

    status.value = buildString {
        append("已写入「$name」$added 条")
        if (skipped > 0) append("，跳过 $skipped 条重复")
        // Only the minute is zero-padded: 8 and 5 give "8:05".
        if (settings.dueEnabled) append("；到期提醒 ${settings.dueHour}:${"%02d".format(settings.dueMinute)}")
    }
    // 清理，准备下一次
    items.clear()
    ocrLines.value = emptyList()
    imageUri.value = null
}
