package com.fenritra.terminarz.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.fenritra.terminarz.ui.screens.formatDate

/** Odbiera alarm przypomnienia i pokazuje powiadomienie z tytułem i terminem zadania. */
class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val taskId = intent.getLongExtra(EXTRA_TASK_ID, -1L)
        if (taskId < 0) return
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        NotificationHelper.showReminder(context, taskId, title, "Termin: ${formatDate(intent.getLongExtra(EXTRA_DUE_AT, 0L))}")
    }

    companion object {
        const val EXTRA_TASK_ID = "task_id"
        const val EXTRA_TITLE = "title"
        const val EXTRA_DUE_AT = "due_at"
    }
}
