/*
 * Renders the app's settings screen as one scrolling column of cards. Most controls write straight
 * into fields of the shared AppSettings object, and the hints read them back on each composition.
 * Task and history counts come from TaskStore and HistoryStore. Every destructive action takes two
 * steps: a button only sets a local flag, and the matching AlertDialog at the bottom does the work
 * and clears the flag when confirmed. Notification permission goes through an activity-result
 * launcher, and the last crash log is loaded once through CrashLog so it can be viewed, copied or
 * cleared.
 */
package com.hw.writer.ui

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.hw.writer.CrashLog
import com.hw.writer.R
import com.hw.writer.core.GuiStyle
import com.hw.writer.core.ListNames
import com.hw.writer.data.AppSettings
import com.hw.writer.data.HistoryStore
import com.hw.writer.data.TaskStore
import com.hw.writer.notify.Reminder

@Composable
fun SettingsPage(
    settings: AppSettings,
    history: HistoryStore,
    store: TaskStore,
    onGoImport: () -> Unit,
) {
    // The context feeds the notification check, the crash log reads and the clipboard service
    // lookup further down.
    val context = LocalContext.current
    // Local UI state: dialog visibility, permission status and the last crash log.
    var confirmClearLists by remember { mutableStateOf(false) }
    var confirmClearHistory by remember { mutableStateOf(false) }
    var confirmReset by remember { mutableStateOf(false) }
    // Permission status is read once when the page first composes. After that only the launcher
    // callback changes it, so a grant made in system settings while the page stays open does not
    // show here.
    var notifGranted by remember { mutableStateOf(Reminder.canNotify(context)) }
    // The log is read once and cached by remember. Later crashes stay hidden until the page is
    // composed afresh, and clearing sets this to null, which hides the log row below.
    var crashLog by remember { mutableStateOf<String?>(CrashLog.read(context)) }
    var showCrash by remember { mutableStateOf(false) }
    // Tracks whether the copy button was pressed during the current viewing, so its label can
    // change. Every path that closes the crash dialog resets it.
    var copied by remember { mutableStateOf(false) }

    // The result callback gets the user's choice and stores it in notifGranted, which swaps the
    // permission row's title and hides the request button.
    val requestNotif = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> notifGranted = granted }

    // The outer column scrolls as a whole, so every card stays reachable on short screens.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.Start,
    ) {
        HWPageTitle("设置", "解析规则与 macOS / iOS / Windows 版完全一致")

        // Card spacing comes from the LocalHWMetrics composition local, not from a fixed value, so
        // it follows whatever metrics the surrounding theme provides.
        Column(
            Modifier.padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(LocalHWMetrics.current.cardSpacing),
            horizontalAlignment = Alignment.Start,
        ) {
            // 写入设置
            HWCard {
                HWSectionTitle(R.drawable.ic_hw_tray, "写入")
                HWTextField(
                    value = settings.listNameTemplate,
                    onValueChange = { settings.listNameTemplate = it },
                    placeholder = "清单名模板",
                    modifier = Modifier.fillMaxWidth(),
                )
                // The preview renders the current template each time this composes, so it shows
                // the list name the template would produce right now.
                HWHint(
                    "可用占位符：{YYYY} {M} {D} —— 当前会生成「" +
                        ListNames.render(settings.listNameTemplate) + "」"
                )
            }

            // 到期提醒
            HWCard {
                HWSectionTitle(R.drawable.ic_hw_bell, "到期提醒")
                HWRow(
                    title = "写入时自动设到期时间",
                    subtitle = "默认当天 23:59，与其余三端一致",
                    trailing = {
                        Switch(
                            checked = settings.dueEnabled,
                            onCheckedChange = { settings.dueEnabled = it },
                        )
                    },
                )
                // The time fields are hidden when due dates are off, but dueHour and dueMinute
                // keep their values for the next time the switch is turned on.
                if (settings.dueEnabled) {
                    // 时 / 分：只取输入中的数字前两位，超出范围的值不写入。
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The field always shows the stored hour, so a rejected edit just redraws
                        // the old value. The first two digits decide the result: typing "5" after
                        // "9" gives "95", which is out of range and dropped. Typing "4" after "23"
                        // gives "234", which trims back to 23.
                        HWTextField(
                            value = settings.dueHour.toString(),
                            onValueChange = { v ->
                                v.filter { it.isDigit() }.take(2).toIntOrNull()
                                    ?.takeIf { it in 0..23 }
                                    ?.let { settings.dueHour = it }
                            },
                            placeholder = "时",
                            modifier = Modifier.width(96.dp),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        )
                        // The minute is shown padded to two digits, so 5 reads "05". Deleting the
                        // "5" leaves "0", which is stored as 0 and shown as "00". Values above 59
                        // and empty input are dropped the same way as for the hour.
                        // The last two digits count, so typing "3" after "05" gives 53.
                        HWTextField(
                            value = "%02d".format(settings.dueMinute),
                            onValueChange = { v ->
                                v.filter { it.isDigit() }.takeLast(2).toIntOrNull()
                                    ?.takeIf { it in 0..59 }
                                    ?.let { settings.dueMinute = it }
                            },
                            placeholder = "分",
                            modifier = Modifier.width(96.dp),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        )
                    }
                }
                // The request button appears only on API 33 and above, where POST_NOTIFICATIONS is
                // a runtime permission. On older versions a denied state shows only the title.
                HWRow(
                    title = if (notifGranted) "通知权限：已开启" else "通知权限：未开启",
                    trailing = {
                        if (!notifGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            TextButton(onClick = {
                                requestNotif.launch(Manifest.permission.POST_NOTIFICATIONS)
                            }) { Text("去开启") }
                        }
                    },
                )
            }

            // 识别规则
            HWCard {
                HWSectionTitle(R.drawable.ic_hw_parse, "识别")
                HWRow(
                    title = "同清单内去重",
                    subtitle = "已存在的同名任务会被跳过",
                    trailing = {
                        Switch(
                            checked = settings.dedupe,
                            onCheckedChange = { settings.dedupe = it },
                        )
                    },
                )
                // The free text is stored unchanged. The count in the hint below comes from
                // settings.subjects, not from this text directly.
                HWTextField(
                    value = settings.subjectsText,
                    onValueChange = { settings.subjectsText = it },
                    placeholder = "科目词表（逗号分隔）",
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 3,
                )
                HWHint("当前识别 ${settings.subjects.size} 个科目。仁爱英语、沪科物理、人教版其余，按需增减。")
            }

            // 记录与数据
            HWCard {
                HWSectionTitle(R.drawable.ic_hw_archive, "记录与数据")
                HWRow(
                    title = "保存导入历史",
                    subtitle = "保留最近 300 条识别记录",
                    trailing = {
                        Switch(
                            checked = settings.saveHistory,
                            onCheckedChange = { settings.saveHistory = it },
                        )
                    },
                )
                // The task figure is the sum of each list's total, so no lists gives 0. The counts
                // are read during composition, so they refresh only when this composable
                // recomposes.
                HWHint(
                    "当前：${store.lists.size} 个清单 / ${store.lists.sumOf { it.total }} 条任务 / 历史 ${history.records.size} 条"
                )
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // These buttons only raise confirmation flags. The actual clearing happens in
                    // the dialogs after the main column.
                    TextButton(onClick = { confirmClearHistory = true }) { Text("清空历史") }
                    TextButton(onClick = { confirmClearLists = true }) {
                        Text("清空任务", color = MaterialTheme.colorScheme.error)
                    }
                }
            }

            // GUI 风格 —— 与 iOS / macOS 同一套双 GUI 语言（液态玻璃 / 扁平化）
            HWCard {
                HWSectionTitle(R.drawable.ic_hw_appearance, "界面")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The highlight is taken from settings.style compared with the GuiStyle
                    // values, while a click writes the matching name string into
                    // settings.guiStyle.
                    HWSelectablePill("液态玻璃", settings.style == GuiStyle.GLASS) {
                        settings.guiStyle = "GLASS"
                    }
                    HWSelectablePill("扁平化", settings.style == GuiStyle.FLAT) {
                        settings.guiStyle = "FLAT"
                    }
                }
                HWHint(
                    "与 iOS / macOS 版同一套双 GUI 语言：玻璃 = 半透明卡片 + 页面渐变光斑 + 浮动控件条，扁平 = 实色卡片。" +
                        "Android 没有系统级的 Liquid Glass，所以这里由你手动选，不像 iOS 版还能「跟随系统」。"
                )
            }

            // 关于
            HWCard {
                HWSectionTitle(R.drawable.ic_hw_info, "关于")
                Text("作业写入 · Android 版 1.4", style = MaterialTheme.typography.bodyLarge)
                HWHint(
                    "四端同源：macOS（主力）/ iOS / Windows / Android，解析规则、科目词表、清单命名完全一致。\n" +
                        "文字识别在本机完成（离线），照片不出设备。"
                )
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    TextButton(onClick = onGoImport) { Text("去导入") }
                    TextButton(onClick = { confirmReset = true }) {
                        Text("恢复默认", color = MaterialTheme.colorScheme.error)
                    }
                }
                // The row exists only while a log is cached. Clearing it from the dialog sets
                // crashLog to null and removes the row.
                if (crashLog != null) {
                    HWRow(
                        title = "上次崩溃记录",
                        subtitle = "排障用；复制出来可以直接发给我",
                        trailing = {
                            TextButton(onClick = { showCrash = true }) { Text("查看") }
                        },
                    )
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }

    // Each dialog below is driven by its own flag, and dismissing it any way only clears that
    // flag. The destructive call runs only from the confirm button, before the flag is cleared.
    if (confirmClearLists) {
        AlertDialog(
            onDismissRequest = { confirmClearLists = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        store.clearAll()
                        confirmClearLists = false
                    },
                ) { Text("清空", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = {
                TextButton(onClick = { confirmClearLists = false }) { Text("取消") }
            },
            title = { Text("清空所有任务？") },
            text = { Text("所有清单和任务都会被删除，无法撤销。") },
        )
    }

    if (confirmClearHistory) {
        AlertDialog(
            onDismissRequest = { confirmClearHistory = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        history.clear()
                        confirmClearHistory = false
                    },
                ) { Text("清空", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = {
                TextButton(onClick = { confirmClearHistory = false }) { Text("取消") }
            },
            title = { Text("清空导入历史？") },
            text = { Text("所有识别记录都会被删除。") },
        )
    }

    // Resetting goes through settings.reset(). Controls above bound to settings show the defaults
    // only if that object's changes trigger recomposition.
    if (confirmReset) {
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        settings.reset()
                        confirmReset = false
                    },
                ) { Text("恢复默认", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = {
                TextButton(onClick = { confirmReset = false }) { Text("取消") }
            },
            title = { Text("恢复默认设置？") },
            text = { Text("所有设置都会恢复为默认值。") },
        )
    }

    // The null fallback guards against crashLog being cleared while the dialog is still composing,
    // so Text and the clipboard always get a non-null string.
    if (showCrash) {
        val log = crashLog ?: ""
        AlertDialog(
            onDismissRequest = { showCrash = false; copied = false },
            confirmButton = {
                TextButton(onClick = {
                    runCatching {
                        // The clipboard lookup and write run inside runCatching, so an exception
                        // there is swallowed. The label still switches to the copied text
                        // afterwards.
                        val cm = context.getSystemService(ClipboardManager::class.java)
                        cm?.setPrimaryClip(ClipData.newPlainText("hw_crash", log))
                    }
                    copied = true
                }) { Text(if (copied) "已复制" else "复制") }
            },
            dismissButton = {
                Row {
                    // Clearing removes the stored log, drops the cached copy and closes the
                    // dialog. Resetting copied means a later viewing starts with the plain copy
                    // label.
                    TextButton(onClick = {
                        CrashLog.clear(context)
                        crashLog = null
                        showCrash = false
                        copied = false
                    }) { Text("清空", color = MaterialTheme.colorScheme.error) }
                    TextButton(onClick = { showCrash = false; copied = false }) { Text("关闭") }
                }
            },
            title = { Text("上次崩溃记录") },
            text = {
                Column(
                    Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState()),
                ) {
                    // The text sits in a column capped at 320 dp that scrolls, so a long stack
                    // trace cannot push the dialog's buttons off screen.
                    Text(log, style = MaterialTheme.typography.bodySmall)
                }
            },
        )
    }
}
