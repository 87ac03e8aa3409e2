/*
 * Sends outgoing messages by email or SMS and writes one MessageLog row per recipient through the
 * message DAO. Email and manual SMS only build an Intent for another app, logging PRZEKAZANA
 * before returning it, and the caller must start that Intent. Automatic SMS first inserts an
 * OCZEKUJE row so that its generated id can travel inside the sent and delivered broadcasts to
 * SmsStatusReceiver. If sending cannot even start, that row is switched to BLAD. Methods that
 * touch the DAO are suspend functions.
 */
package com.fenritra.terminarz.messaging

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.telephony.SmsManager
import com.fenritra.terminarz.data.db.TerminarzDatabase
import com.fenritra.terminarz.data.model.Channel
import com.fenritra.terminarz.data.model.MessageLog
import com.fenritra.terminarz.data.model.MessageStatus

class MessagingManager(private val context: Context) {

    private val dao = TerminarzDatabase.get(context).messageDao()

    /**
     * EMAIL: build a send intent with attachments and recipients pre-filled.
     * NOTE: Opening the mail app does NOT guarantee the message was sent. The log
     * is marked PRZEKAZANA.
     */
    suspend fun buildEmailIntent(
        taskId: Long?,
        emails: List<Pair<String, String>>, // receiver to email
        subject: String?,
        body: String?,
        attachments: List<Uri> // content URIs
    ): Intent? {
        // An empty recipient list returns null before any log row is written.
        if (emails.isEmpty()) return null
        // Only the addresses go into EXTRA_EMAIL; the receiver names are used only in the log
        // rows.
        val toArray = emails.map { it.second }.toTypedArray()
        // Zero or one attachment uses ACTION_SEND, and two or more need ACTION_SEND_MULTIPLE with
        // a list-valued EXTRA_STREAM.
        val action = if (attachments.size > 1) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND
        val intent = Intent(action).apply {
            type = "message/rfc822"
            putExtra(Intent.EXTRA_EMAIL, toArray)
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, body)
            if (attachments.size == 1) {
                putExtra(Intent.EXTRA_STREAM, attachments.first())
            } else if (attachments.size > 1) {
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(attachments))
            }
            // The receiving mail app needs read access to open the content URIs passed in
            // EXTRA_STREAM.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Log handoff per recipient
        for ((recv, email) in emails) {
            dao.insertLog(
                MessageLog(
                    taskId = taskId, channel = Channel.EMAIL, target = email,
                    recipientName = recv, body = body.orEmpty(), status = MessageStatus.PRZEKAZANA,
                    info = "Przekazano do klienta poczty (z załącznikami: ${attachments.size})"
                )
            )
        }
        return intent
    }

    /**
     * SMS AUTOMATIC: sends through SmsManager with PendingIntents so status
     * updates can be tracked.
     * Requires SEND_SMS granted by the user.
     */
    suspend fun sendSmsAutomatic(
        taskId: Long?,
        recipients: List<Pair<String, String>>, // receiver to phone
        body: String
    ): SendReport {
        // This counts every recipient, including those whose send failed to start, so it always
        // equals recipients.size.
        var queued = 0
        val details = mutableListOf<String>()
        for ((receiver, phone) in recipients) {
            // The row is inserted before sending because its id is needed for the PendingIntents
            // that later report the status.
            val id = dao.insertLog(
                MessageLog(
                    taskId = taskId, channel = Channel.SMS, target = phone,
                    recipientName = receiver, body = body, status = MessageStatus.OCZEKUJE
                )
            )
            queued++
            val sent = trySendSms(phone, body, id)
            // True only means SmsManager accepted the request without throwing; the real sent or
            // delivered outcome arrives later through SmsStatusReceiver.
            if (sent) {
                details += "SMS do $receiver: wysyłanie…"
            } else {
                dao.updateStatus(id, MessageStatus.BLAD, "Nie udało się zainicjować wysyłki")
                details += "SMS do $receiver: błąd"
            }
        }
        return SendReport(queued = queued, details = details)
    }

    /** SMS MANUAL: open the default SMS app with number(s) and text pre-filled. */
    suspend fun buildSmsIntent(
        taskId: Long?,
        recipients: List<Pair<String, String>>,
        body: String?
    ): Intent? {
        // As with email, no log rows are written when there are no recipients.
        if (recipients.isEmpty()) return null
        // In manual mode the user must confirm in their SMS app. We log PRZEKAZANA.
        val numbers = recipients.joinToString(";") { it.second }
        for ((receiver, phone) in recipients) {
            dao.insertLog(
                MessageLog(
                    taskId = taskId, channel = Channel.SMS, target = phone,
                    recipientName = receiver, body = body.orEmpty(), status = MessageStatus.PRZEKAZANA,
                    info = "Przekazano do aplikacji SMS"
                )
            )
        }
        val uri = Uri.parse("smsto:$numbers")
        return Intent(Intent.ACTION_SENDTO, uri).apply {
            // The "sms_body" extra carries the prefilled text; a null body leaves the message
            // empty.
            putExtra("sms_body", body)
        }
    }

    private fun trySendSms(phone: String, body: String, logId: Long): Boolean {
        return try {
            val smsManager: SmsManager = smsManager()
            val sentPI = pendingBroadcast(SmsStatusReceiver.ACTION_SMS_SENT, logId)
            val deliveredPI = pendingBroadcast(SmsStatusReceiver.ACTION_SMS_DELIVERED, logId)
            // divideMessage splits a body that is too long for one SMS into parts, and more than
            // one part needs the multipart call.
            val parts = smsManager.divideMessage(body)
            if (parts.size > 1) {
                // Each part gets the same PendingIntent, so the broadcasts for every part refer to
                // the same log id.
                val sentIntents = ArrayList<PendingIntent>().apply { repeat(parts.size) { add(sentPI) } }
                val delivIntents = ArrayList<PendingIntent>().apply { repeat(parts.size) { add(deliveredPI) } }
                smsManager.sendMultipartTextMessage(phone, null, parts, sentIntents, delivIntents)
            } else {
                smsManager.sendTextMessage(phone, null, body, sentPI, deliveredPI)
            }
            true
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * From API 31 the SmsManager comes from the system service, and older versions use the
     * deprecated default instance.
     */
    private fun smsManager(): SmsManager =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(SmsManager::class.java)
        } else {
            @Suppress("DEPRECATION") SmsManager.getDefault()
        }

    private fun pendingBroadcast(action: String, logId: Long): PendingIntent {
        val intent = Intent(context, SmsStatusReceiver::class.java).apply {
            this.action = action
            putExtra(SmsStatusReceiver.EXTRA_LOG_ID, logId)
        }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // Extras do not count when PendingIntents are matched, so the request code keeps each
        // log's intents apart under FLAG_UPDATE_CURRENT; for example, logId 7 gives 71 for sent
        // and 72 for delivered.
        val requestCode = (logId.toInt() * 10) + (if (action == SmsStatusReceiver.ACTION_SMS_SENT) 1 else 2)
        return PendingIntent.getBroadcast(context, requestCode, intent, flags)
    }
}
