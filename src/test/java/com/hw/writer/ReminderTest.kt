/*
 * Checks that written tasks get alarms at their due time and that a fired alarm posts its task's
 * notification. It also checks that boot reschedules only future pending tasks, and that nothing
 * is scheduled without notification permission.
 */
package com.hw.writer

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.hw.writer.core.todayDueAt
import com.hw.writer.data.TaskStore
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    @get:Rule val rule = recognitionRule()

    /**
     * Re-read on each access from the shadow AlarmManager.
     */
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
    private fun allowNotifications() = shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    private fun writeTheNote() {
        launch(shareIntent(imageUri("note.png")))
        rule.waitForText("识别到 3 条作业")
        rule.onNodeWithText("写入清单（3 条）").performClick()
        rule.waitForText("已写入「3月7日作业」3 条")
    }

    @Test fun writtenTasksGetAlarmsThatPostTheirNotification() {
        allowNotifications()
        writeTheNote()
        // One alarm per written task.
        assertEquals(3, alarms.size)
        assertTrue(alarms.all { it.triggerAtTime == todayDueAt(23, 59).toEpochMilli() })
        // Picks the alarm whose intent data ends with the first task's id, then fires it.
        alarms.first { shadowOf(it.operation!!).savedIntent.data.toString().endsWith(TaskStore(context.filesDir).find("3月7日作业")!!.tasks[0].id) }
            .operation!!.send()
        // The broadcast is delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(TaskStore(context.filesDir).find("3月7日作业")!!.tasks[0].title, shadowOf(posted).contentTitle)
        assertEquals("3月7日作业", shadowOf(posted).contentText)
    }

    @Test fun bootSchedulesThePendingTasksAgain() {
        allowNotifications()
        TaskStore(context.filesDir).apply {
            add(listOf("later"), "L", Instant.now().plusSeconds(3600).toString())
            // The past-due task must not get an alarm.
            add(listOf("past"), "L", Instant.now().minusSeconds(3600).toString())
        }
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("later"), alarms.map { shadowOf(it.operation!!).savedIntent.getStringExtra("title") })
    }

    @Test fun refusedNotificationsScheduleNothing() {
        writeTheNote()
        // Without the grant, writing still succeeds but schedules no alarms, and the settings page
        // reports the permission as off.
        assertEquals(0, alarms.size)
        rule.onNodeWithText("设置").performClick()
        rule.onNodeWithText("通知权限：未开启").assertExists()
    }
}
