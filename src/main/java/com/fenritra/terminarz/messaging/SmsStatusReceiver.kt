package com.fenritra.terminarz.messaging

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.fenritra.terminarz.data.db.TerminarzDatabase
import com.fenritra.terminarz.data.model.MessageStatus

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Asynchroniczne odbieranie statusów SENT/DELIVERED z PendingIntentów.
 */
class SmsStatusReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val logId = intent.getLongExtra(EXTRA_LOG_ID, -1L)
        // Broadcasts without a log id default to -1 and are ignored, so no status write happens.
        if (logId < 0) return
        val dao = TerminarzDatabase.get(context).messageDao()
        // The database writes run on the IO dispatcher because onReceive runs on the main thread;
        // goAsync keeps the broadcast, and so the process, alive until each write has finished.
        val scope = CoroutineScope(Dispatchers.IO)

        when (intent.action) {
            ACTION_SMS_SENT -> {
                // SENT oznacza oddanie modemowi/operatorowi, nie dostarczenie
                // finalnemu adresatowi.
                val ok = resultCode == Activity.RESULT_OK
                // Any result code other than RESULT_OK counts as a failure and is written into the
                // info text.
                val info = if (ok) "Przyjęte przez operatora" else "Błąd wysyłki (kod $resultCode)"
                val status = if (ok) MessageStatus.WYSLANA else MessageStatus.BLAD
                val pending = goAsync()
                scope.launch {
                    dao.updateStatus(logId, status, info)
                }.invokeOnCompletion { pending.finish() }
            }
            ACTION_SMS_DELIVERED -> {
                val pending = goAsync()
                scope.launch {
                    val current = dao.getLog(logId)
                    // A DELIVERED broadcast never overwrites a BLAD status; a missing log row
                    // (null) still gets the DOSTARCZONA update attempt.
                    if (current?.status != MessageStatus.BLAD) {
                        dao.updateStatus(logId, MessageStatus.DOSTARCZONA, "Dostarczone do odbiorcy")
                    }
                }.invokeOnCompletion { pending.finish() }
            }
        }
    }

    companion object {
        const val ACTION_SMS_SENT = "com.fenritra.terminarz.SMS_SENT"
        const val ACTION_SMS_DELIVERED = "com.fenritra.terminarz.SMS_DELIVERED"
        const val EXTRA_LOG_ID = "log_id"
    }
}
