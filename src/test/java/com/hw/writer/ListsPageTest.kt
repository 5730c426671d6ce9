/*
 * UI tests of the lists page, seeded with three tasks in two lists whose due times fall today,
 * tomorrow and yesterday. They cover the list pills, the relative due labels, toggling, deleting,
 * adding, clearing completed tasks and deleting lists through a confirm dialog.
 */
package com.hw.writer

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.hw.writer.data.TaskStore
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ListsPageTest {
    @get:Rule val rule = appRule()

    /**
     * Turns a local hour on the given day into an ISO instant string, the due format passed to
     * TaskStore.add here.
     */
    private fun at(day: LocalDate, hour: Int) = day.atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toString()

    private fun openLists() {
        val today = LocalDate.now()
        TaskStore(context.filesDir).apply {
            add(listOf("背诵", "练习册"), "3月7日作业", at(today, 23))
            add(listOf("预习"), "3月8日作业", at(today.plusDays(1), 8))
            // Same list name as the line before, so 订正 joins 3月8日作业 and that list holds two tasks.
            add(listOf("订正"), "3月8日作业", at(today.minusDays(1), 20))
        }
        launch(startIntent().putExtra(MainActivity.EXTRA_SECTION, "LISTS"))
    }

    @Test fun pillsSwitchListsAndTasksAreToggledAndDeleted() {
        openLists()
        // The page opens on 3月7日作业, whose two tasks both read 今天 23:00.
        rule.onAllNodesWithText("今天 23:00").assertCountEquals(2)
        rule.onNodeWithText("3月8日作业（2）").performClick()
        rule.onNodeWithText("明天 08:00").assertExists()
        rule.onNodeWithText("昨天 20:00").assertExists()
        // On a task row, child 0 toggles the task and child 1 deletes it. Ticking 订正 leaves 1 of
        // 2, and the pill count drops to 1.
        rule.onNodeWithText("订正").onChildAt(0).performClick()
        rule.onNodeWithText("完成 50%，还剩 1 条 / 共 2 条").assertExists()
        rule.onNodeWithText("3月8日作业（1）").assertExists()
        rule.onNodeWithText("预习").onChildAt(1).performClick()
        rule.onNodeWithText("预习").assertDoesNotExist()
    }

    @Test fun tasksAreAddedClearedAndListsDeleted() {
        openLists()
        // 添加 stays disabled until the input has text.
        rule.onNodeWithText("添加").assertIsNotEnabled()
        rule.onNodeWithText("添加一条作业").performTextInput("听写")
        rule.onNodeWithText("添加").assertIsEnabled().performClick()
        rule.onNodeWithText("完成 0%，还剩 3 条 / 共 3 条").assertExists()
        rule.onNodeWithText("听写").onChildAt(0).performClick()
        rule.onNodeWithText("清掉已完成（1）").performClick()
        rule.onNodeWithText("听写").assertDoesNotExist()
        rule.onNodeWithText("删除清单").performClick()
        // 取消 closes the dialog without deleting.
        rule.onNodeWithText("取消").tap()
        rule.onNodeWithText("删除清单").performClick()
        rule.onNodeWithText("删除清单？").assertExists()
        // onLast picks the dialog's 删除 button out of the several 删除 texts on the page.
        rule.onAllNodesWithText("删除").onLast().tap()
        rule.onNodeWithText("3月7日作业").assertDoesNotExist()
        rule.onNodeWithText("删除清单").performClick()
        rule.onAllNodesWithText("删除").onLast().tap()
        // Once the second list is gone, the empty-state text shows.
        rule.onNodeWithText("还没有清单").assertExists()
    }
}
