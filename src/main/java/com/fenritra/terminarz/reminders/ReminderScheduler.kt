package com.fenritra.terminarz.reminders

import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import com.fenritra.terminarz.TerminarzApp
import com.fenritra.terminarz.data.model.Task
import com.fenritra.terminarz.data.model.parseReminderOffsets
import java.util.Calendar
import kotlinx.coroutines.flow.first

/**
 * Alarmy przypomnień zadania: jeden na każdy przyszły moment z task.reminders (minuty przed
 * terminem; -1 codziennie i -2 co tydzień do terminu o godzinie przypomnień).
 */
class ReminderScheduler(private val app: Application) {

    private val alarms = app.getSystemService(AlarmManager::class.java)

    /** Replaces the task's alarms with those of its current deadline and reminders. */
    suspend fun schedule(task: Task) {
        cancel(task)
        val due = task.dueAt ?: return
        val settings = (app as TerminarzApp).settings
        val hour = task.reminderHour ?: settings.reminderHour.first()
        val minute = if (task.reminderHour != null) task.reminderMinute else settings.reminderMinute.first()
        // Numbered from the latest, so the alarms still pending are always 0..k: those that fired
        // (the earliest) are the highest numbers, and cancel can stop at the first gap.
        reminderTimes(parseReminderOffsets(task.reminders), due, hour, minute, System.currentTimeMillis())
            .reversed().forEachIndexed { i, at ->
                alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending(task, i, PendingIntent.FLAG_UPDATE_CURRENT)!!)
            }
    }

    /** Cancels every alarm set for the task, however many its last schedule made. */
    fun cancel(task: Task) {
        var i = 0
        while (true) {
            val pi = pending(task, i++, PendingIntent.FLAG_NO_CREATE) ?: break
            alarms.cancel(pi)
            pi.cancel()
        }
    }

    private fun pending(task: Task, index: Int, flag: Int): PendingIntent? {
        val intent = Intent(app, ReminderReceiver::class.java)
            // The data makes each of the task's alarms a PendingIntent of its own.
            .setData(Uri.parse("terminarz://reminder/${task.id}/$index"))
            .putExtra(ReminderReceiver.EXTRA_TASK_ID, task.id)
            .putExtra(ReminderReceiver.EXTRA_TITLE, task.title)
            .putExtra(ReminderReceiver.EXTRA_DUE_AT, task.dueAt ?: 0L)
        return PendingIntent.getBroadcast(app, 0, intent, flag or PendingIntent.FLAG_IMMUTABLE)
    }

    companion object {
        /**
         * Future reminder times, ascending: dueAt minus each non-negative offset; for -1 and -2
         * every day or week at hour:minute from now until dueAt.
         */
        fun reminderTimes(offsets: List<Int>, dueAt: Long, hour: Int, minute: Int, now: Long): List<Long> {
            val times = sortedSetOf<Long>()
            for (offset in offsets) {
                if (offset >= 0) {
                    times += dueAt - offset * 60_000L
                    continue
                }
                val stepDays = if (offset == -1) 1 else 7
                val c = Calendar.getInstance().apply {
                    timeInMillis = now
                    set(Calendar.HOUR_OF_DAY, hour)
                    set(Calendar.MINUTE, minute)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }
                if (c.timeInMillis <= now) c.add(Calendar.DAY_OF_YEAR, 1)
                while (c.timeInMillis <= dueAt) {
                    times += c.timeInMillis
                    c.add(Calendar.DAY_OF_YEAR, stepDays)
                }
            }
            return times.filter { it > now }
        }
    }
}
