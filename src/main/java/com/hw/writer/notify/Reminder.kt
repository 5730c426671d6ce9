/*
 * Sets one wake-up alarm per task and turns each fired alarm into a notification. schedule builds
 * a broadcast PendingIntent to ReminderReceiver that carries the title and list name. When it
 * fires, notify checks canNotify, creates the channel and posts. BootReceiver reads the pending
 * tasks from TaskStore and calls schedule for each one again.
 */
package com.hw.writer.notify

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.hw.writer.R
import com.hw.writer.data.TaskStore

/** 到期提醒：每个任务一个闹钟，到点由 [ReminderReceiver] 发通知。 */
object Reminder {
    private const val CHANNEL = "hw_due"
    private const val EXTRA_TITLE = "title"
    private const val EXTRA_LIST = "list"

    /**
     * From Android 13 the runtime POST_NOTIFICATIONS grant is also required; below that, the
     * app-level switch alone decides.
     */
    fun canNotify(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)

    /** The task id is the intent's data, so scheduling the same task again replaces its alarm. */
    fun schedule(context: Context, taskId: String, title: String, listName: String, atMillis: Long) {
        val intent = Intent(context, ReminderReceiver::class.java)
            .setData(Uri.fromParts("hw-task", taskId, null))
            .putExtra(EXTRA_TITLE, title)
            .putExtra(EXTRA_LIST, listName)
        // Every task uses request code 0, but the uri data keeps each task's PendingIntent
        // distinct, and FLAG_UPDATE_CURRENT refreshes the title and list on a reschedule.
        val pending = PendingIntent.getBroadcast(
            context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
            .setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pending)
    }

    internal fun notify(context: Context, intent: Intent) {
        if (!canNotify(context)) return
        val manager = NotificationManagerCompat.from(context)
        // Creating a channel whose id already exists does not reset it, so this runs on every
        // alarm.
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "到期提醒", NotificationManager.IMPORTANCE_DEFAULT))
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
            .setContentText(intent.getStringExtra(EXTRA_LIST))
            .setAutoCancel(true)
            .build()
        // The id comes from the task uri, so each task has one notification slot and a repeat
        // replaces it.
        manager.notify(intent.data.hashCode(), notification)
    }
}

/** 闹钟到点：发出任务的通知。 */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = Reminder.notify(context, intent)
}

/** 开机后闹钟已清空：为所有未完成、未到期的任务重新设闹钟。 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val store = TaskStore(context.filesDir)
        for (task in store.pendingForReminders()) {
            // Looks up the list that holds the task, so its name can go into the notification
            // text.
            val list = store.lists.first { task in it.tasks }
            Reminder.schedule(context, task.id, task.title, list.name, task.dueInstant!!.toEpochMilli())
        }
    }
}
