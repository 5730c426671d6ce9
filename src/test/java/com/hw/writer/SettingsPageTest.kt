/*
 * Exercises the settings screen under Robolectric, opening MainActivity straight on its settings
 * section through an intent extra. One test types values into the fields, closes the activity and
 * opens a new one, so that anything it still shows must have come from storage rather than from
 * memory. A second test writes tasks, history and a due hour to disk before launch. It then checks
 * that each clearing or reset button changes nothing until its dialog is confirmed. A third test
 * throws on a background thread, then checks that the next start shows the crash record, lets it
 * be copied and clears it.
 */
package com.hw.writer

import android.content.ClipboardManager
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.hw.writer.core.GuiStyle
import com.hw.writer.core.HistoryRecord
import com.hw.writer.data.AppSettings
import com.hw.writer.data.HistoryStore
import com.hw.writer.data.TaskStore
import java.time.LocalDate
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsPageTest {
    @get:Rule val rule = appRule()

    private fun openSettings() = launch(startIntent().putExtra(MainActivity.EXTRA_SECTION, "设置"))

    @Test fun valuesAreCheckedAndKeptAcrossARestart() {
        val app = openSettings()
        rule.onNodeWithText("{M}.{D}作业").performTextReplacement("{M}月{D}日")
        val today = LocalDate.now()
        rule.onNodeWithText("当前会生成「${today.monthValue}月${today.dayOfMonth}日」", substring = true).assertExists()
        // An hour of 24 is refused, so the field keeps "23" and the next lookup by that text still
        // finds it; 7 is accepted.
        rule.onNodeWithText("23").performTextReplacement("24")
        rule.onNodeWithText("23").performTextReplacement("7")
        // Likewise 60 minutes is refused, while 5 is accepted and then shown as "05".
        rule.onNodeWithText("59").performTextReplacement("60")
        rule.onNodeWithText("59").performTextReplacement("5")
        // After the restart this field reads "53", so a third typed digit does not make the value
        // 053.
        rule.onNodeWithText("05").performTextReplacement("053")
        // The second toggle starts on, since one click leaves it off after the restart.
        rule.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        rule.onNodeWithText("扁平化").performScrollTo().performClick()
        // Closing before relaunch means the second screen can only read stored values.
        app.close()

        openSettings()
        rule.onNodeWithText("{M}月{D}日").assertExists()
        rule.onNodeWithText("7").assertExists()
        rule.onNodeWithText("53").assertExists()
        rule.onAllNodes(isToggleable())[1].assertIsOff()
        // A fresh AppSettings reads the stored style, so the click saves at once.
        assertEquals(GuiStyle.FLAT, AppSettings(context).style)
        rule.onNodeWithText("液态玻璃").performScrollTo().performClick()
        assertEquals(GuiStyle.GLASS, AppSettings(context).style)
    }

    @Test fun clearingAndResettingWaitForTheirConfirm() {
        TaskStore(context.filesDir).add(listOf("a"), "L", null)
        HistoryStore(context.filesDir).add(HistoryRecord(listName = "L"))
        AppSettings(context).dueHour = 7
        openSettings()
        rule.onNodeWithText("清空历史").performScrollTo().performClick()
        rule.onNodeWithText("取消").tap()
        assertEquals(1, HistoryStore(context.filesDir).records.size)
        rule.onNodeWithText("清空历史").performClick()
        rule.onNodeWithText("清空").tap()
        assertEquals(0, HistoryStore(context.filesDir).records.size)
        rule.onNodeWithText("清空任务").performClick()
        rule.onNodeWithText("清空").tap()
        assertEquals(0, TaskStore(context.filesDir).lists.size)
        rule.onNodeWithText("恢复默认").performScrollTo().performClick()
        // The button and the dialog's confirm share this text; the last node is the confirm.
        rule.onAllNodesWithText("恢复默认").onLast().tap()
        assertEquals(23, AppSettings(context).dueHour)
        rule.onNodeWithText("去导入").performScrollTo().performClick()
        rule.onNodeWithText("导入作业").assertExists()
    }

    @Test fun aCrashIsShownCopiedAndClearedOnTheNextStart() {
        // A no-op default handler keeps the thread's exception from failing the test.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        launch().close()
        // Joining makes the crash finish before the next launch reads it.
        thread { throw IllegalStateException("boom") }.join()
        openSettings()
        rule.onNodeWithText("上次崩溃记录").performScrollTo()
        rule.onNodeWithText("查看").tap()
        rule.onNodeWithText("复制").tap()
        assertTrue(context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.contains("boom"))
        rule.onNodeWithText("清空").tap()
        rule.onNodeWithText("上次崩溃记录").assertDoesNotExist()
        assertNull(CrashLog.read(context))
    }
}
