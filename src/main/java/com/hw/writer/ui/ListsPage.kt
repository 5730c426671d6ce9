/*
 * Shows a page of task lists: a row of pills that scrolls sideways picks one list from
 * store.lists, and a lazy column below it shows that list's progress, its tasks, a field to add a
 * task and actions on the whole list. Every change goes through a TaskStore call keyed by the
 * active list's name. The page itself remembers only four things: the selected name, the draft
 * task text, the task being edited and the list waiting to be deleted. Two dialogs at the end read
 * that state, and the helpers draw task rows, colour and format due times against the device's
 * local date, and supply fixed labels.
 */
package com.hw.writer.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

import com.hw.writer.R
import com.hw.writer.core.TaskItem
import com.hw.writer.data.AppSettings
import com.hw.writer.data.TaskStore

// 清单页：多清单 pill 切换，清单内列表；点任务→编辑弹窗（改名）；操作走 TaskStore。
@Composable
fun ListsPage(settings: AppSettings, store: TaskStore) {
    // Read on every composition, so the page always shows whatever store.lists holds at that
    // moment.
    val lists = store.lists
    // Null means the user has not picked a list yet, and the first list is shown instead.
    var currentName by remember { mutableStateOf<String?>(null) }
    var newTask by remember { mutableStateOf("") }
    var confirmDeleteList by remember { mutableStateOf<String?>(null) }
    var editing by remember { mutableStateOf<TaskItem?>(null) }

    // The selection is found by name and falls back to the first list when currentName is null or
    // no longer matches. For example, with lists [A, B] and currentName "C", A is active. When
    // there are no lists at all, active is null and the empty card is shown.
    val active = lists.firstOrNull { it.name == currentName } ?: lists.firstOrNull()

    Column(Modifier.fillMaxSize()) {
        // The subtitle has a hint for the empty case, and otherwise shows the list count and the
        // store's count of pending tasks for today.
        HWPageTitle(
            "我的清单",
            if (lists.isEmpty()) "还没有清单，去「导入」拍一张作业图" else "共 ${lists.size} 个清单，今天待办 ${store.todayPending} 条",
        )

        if (active == null) {
            Box(Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.TopCenter) {
                HWCard { emptyListContent() }
            }
        } else {
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (list in lists) {
                    // For example, a list named 数学 with remaining 3 shows as 数学（3）, and with
                    // remaining 0 it shows as just 数学.
                    val label = if (list.remaining > 0) "${list.name}（${list.remaining}）" else list.name
                    // The pill is marked selected by comparing names, the same key every store
                    // call uses.
                    HWSelectablePill(label, list.name == active.name, onClick = { currentName = list.name })
                }
            }
            // weight(1f) gives this column all the height left under the title and the pills.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(LocalHWMetrics.current.cardSpacing),
            ) {
                // The whole card is one lazy item, so all of its task rows are composed together.
                item {
                    HWCard {
                        HWSectionTitle(R.drawable.ic_hw_list, active.name)
                        val total = active.total
                        // An empty list skips the progress bar. Otherwise progress is multiplied
                        // by 100 and truncated, so 0.666 shows as 66%.
                        if (total > 0) {
                            HWProgressBar(active.progress)
                            HWHint("完成 ${(active.progress * 100).toInt()}%，还剩 ${active.remaining} 条 / 共 $total 条")
                        } else HWHint("这个清单还是空的，在下面添加一条")

                        Column {
                            // A divider goes before each row except the first, so it only appears
                            // between tasks.
                            active.tasks.forEachIndexed { index, t ->
                                if (index > 0) HWDivider()
                                // Toggle and delete pass the task id along with the active list's
                                // name. Edit only stores the task, which opens the dialog below.
                                HWTaskRow(t,
                                    onToggle = { store.toggle(t.id, active.name) },
                                    onEdit = { editing = t },
                                    onDelete = { store.delete(t.id, active.name) })
                            }
                            // This divider separates the rows from the add field, and it is drawn
                            // even when the list has no tasks.
                            HWDivider()

                            // 添加单条任务
                            Row(Modifier.fillMaxWidth().padding(top = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                HWTextField(newTask, { newTask = it }, Modifier.weight(1f),
                                    placeholder = "添加一条作业")
                                // The chip is enabled only for non-blank input. It sends the
                                // trimmed text with null as the third argument and then clears the
                                // field.
                                HWSoftChip("添加", enabled = newTask.isNotBlank(),
                                    onClick = { store.addOne(newTask.trim(), active.name, null); newTask = "" })
                            }
                        }
                        HWDivider()
                        Row(Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                            // This only records the name. The list is deleted after the user
                            // confirms in the dialog.
                            TextButton(onClick = { confirmDeleteList = active.name }) { deleteListLabel() }
                            // The clear button appears only when some tasks are done, and its
                            // label shows how many.
                            if (active.doneCount > 0) {
                                TextButton(onClick = { store.clearCompleted(active.name) }) {
                                    Text("清掉已完成（${active.doneCount}）")
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // 任务编辑弹窗（改名）
    editing?.let { t ->
        var tempTitle by remember(t.id) { mutableStateOf(t.title) }
        // The draft title is remembered per task id, so opening a different task starts from that
        // task's title. Saving uses the active list's name at the moment of the click and stores
        // the trimmed title. If there is no active list, nothing is saved and the dialog stays
        // open.
        AlertDialog(
            onDismissRequest = { editing = null },
            title = { editDialogTitle() },
            text = { HWTextField(tempTitle, { tempTitle = it }, Modifier.fillMaxWidth()) },
            confirmButton = { TextButton(onClick = {
                val name = active?.name ?: return@TextButton
                store.update(t.copy(title = tempTitle.trim()), name)
                editing = null
            }) { saveLabel() } },
            dismissButton = { TextButton(onClick = { editing = null }) { cancelLabel() } },
        )
    }

    // 删除整个清单确认
    confirmDeleteList?.let { name ->
        AlertDialog(
            onDismissRequest = { confirmDeleteList = null },
            title = { deleteDialogTitle() },
            text = { Text("确定删除「${name}」及其全部任务？此操作不可撤销。") },
            confirmButton = { TextButton(onClick = {
                store.deleteList(name); currentName = null; confirmDeleteList = null
            }) { confirmDeleteLabel() } },
            dismissButton = { TextButton(onClick = { confirmDeleteList = null }) { cancelLabel() } },
        )
    }
}

/**
 * One task row. Tapping anywhere on it opens the editor, while the check circle and the delete
 * button handle their own taps.
 */
@Composable
private fun HWTaskRow(task: TaskItem, onToggle: () -> Unit, onEdit: () -> Unit, onDelete: () -> Unit) {
    // clickable comes before padding, so the padded area also responds to taps.
    Row(Modifier.fillMaxWidth().clickable { onEdit() }.padding(vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically) {
        HWCircleCheck(task.done) { onToggle() }
        Spacer(Modifier.width(11.dp))
        Column(Modifier.weight(1f)) {
            // Done tasks are dimmed and struck through.
            Text(task.title,
                style = MaterialTheme.typography.bodyLarge,
                color = if (task.done) hwSubColor() else MaterialTheme.colorScheme.onSurface,
                textDecoration = if (task.done) TextDecoration.LineThrough else null)
            // The due line is drawn only when the task has a due instant.
            task.dueInstant?.let { d ->
                Spacer(Modifier.height(2.dp))
                Text(formatDue(d), style = MaterialTheme.typography.labelSmall,
                    color = dueColor(task))
            }
        }
        // 32.dp keeps the delete button small next to the text.
        IconButton(onClick = onDelete, modifier = Modifier.size(32.dp)) { deleteIcon() }
    }
}

/** 截止日期着色：已完成灰；逾期红；今天橙；其它灰 */
@Composable
private fun dueColor(t: TaskItem): Color {
    if (t.done) return hwSubColor()
    val d = t.dueInstant ?: return hwSubColor()
    // This is checked before the same-day test, so a task due earlier today is red, not orange.
    if (d.isBefore(java.time.Instant.now())) return HWDanger
    val today = java.time.LocalDate.now()
    // Reached only for future instants: a due time later today gets the warning colour, and any
    // later day stays grey.
    if (d.atZone(java.time.ZoneId.systemDefault()).toLocalDate() == today) return HWWarn
    return hwSubColor()
}

/**
 * Turns a due instant into local wall-clock text, with a relative word for dates near today.
 */
private fun formatDue(i: java.time.Instant): String {
    val z = java.time.ZoneId.systemDefault()
    val dt = java.time.LocalDateTime.ofInstant(i, z)
    val today = java.time.LocalDate.now()
    val date = dt.toLocalDate()
    val hhmm = String.format("%02d:%02d", dt.hour, dt.minute)
    // Dates are compared in the system zone. For example, a task due tomorrow at 08:05 gives 明天
    // 08:05, and one due on 7 March at 14:30 gives 3月7日 14:30, with no year and no zero-padding on
    // the date.
    return when (date) {
        today -> "今天 $hhmm"
        today.plusDays(1) -> "明天 $hhmm"
        today.minusDays(1) -> "昨天 $hhmm"
        else -> "${date.monthValue}月${date.dayOfMonth}日 $hhmm"
    }
}

/**
 * Shown inside the card when there are no lists, to point the user to import.
 */
@Composable
private fun emptyListContent() {
    HWSectionTitle(R.drawable.ic_hw_list, "还没有清单")
    HWHint("去「导入」拍一张作业图，识别后写入清单")
}

@Composable
private fun editDialogTitle() = Text("编辑任务")

@Composable
private fun saveLabel() = Text("保存")

@Composable
private fun cancelLabel() = Text("取消")

@Composable
private fun deleteDialogTitle() = Text("删除清单？")

/**
 * Uses the theme's error colour because this button confirms a deletion that cannot be undone.
 */
@Composable
private fun confirmDeleteLabel() = Text("删除", color = MaterialTheme.colorScheme.error)

@Composable
private fun deleteListLabel() = Text("删除清单", color = MaterialTheme.colorScheme.error)

// The icon is placeholder art, so the word 删除 stands under it.
@Composable
private fun deleteIcon() {
    // Stacks the small trash icon above the word. The icon has no content description, so the text
    // carries the meaning.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(painterResource(R.drawable.ic_hw_trash), null, Modifier.size(14.dp), tint = hwSubColor())
        Text("删除", style = MaterialTheme.typography.labelSmall, color = hwSubColor())
    }
}
