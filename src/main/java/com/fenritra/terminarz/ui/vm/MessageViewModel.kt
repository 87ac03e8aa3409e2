/*
 * Backs a messaging screen by exposing recipients, message logs and the SMS send mode as state
 * flows, prefilling message text for a task, and sending messages. Each send builds one
 * MessageUiState. Email always becomes an intent for the UI to launch. SMS is either sent
 * directly, yielding a SendReport, or turned into an intent, depending on the stored send mode.
 * The UI launches the intents from ui and then calls consumeIntents so they are not launched
 * twice.
 */
package com.fenritra.terminarz.ui.vm

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenritra.terminarz.TerminarzApp
import com.fenritra.terminarz.data.model.MessageLog
import com.fenritra.terminarz.data.model.Priority
import com.fenritra.terminarz.data.model.Recipient
import com.fenritra.terminarz.data.model.SendMode
import com.fenritra.terminarz.data.model.TaskStatus
import com.fenritra.terminarz.messaging.SendReport
import com.fenritra.terminarz.messaging.TargetSelection
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MessageViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast throws ClassCastException unless the application class is TerminarzApp, and every
     * collaborator below comes from it.
     */
    private val appCtx = app as TerminarzApp
    private val repo = appCtx.repository
    private val messaging = appCtx.messaging
    private val settings = appCtx.settings
    private val attachmentStore = appCtx.attachments

    /**
     * Lazily starts collecting at the first subscriber and keeps collecting for the ViewModel's
     * lifetime. Until the repository emits, subscribers see an empty list.
     */
    val recipients: StateFlow<List<Recipient>> = repo.observeRecipients()
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    val logs: StateFlow<List<MessageLog>> = repo.observeLogs()
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    /**
     * POLAUTOMAT is shown only until settings emit. send reads the mode from settings itself, so
     * it never acts on this initial value.
     */
    val smsMode: StateFlow<SendMode> = settings.sendMode
        .stateIn(viewModelScope, SharingStarted.Lazily, SendMode.POLAUTOMAT)

    private val _ui = MutableStateFlow(MessageUiState())
    val ui: StateFlow<MessageUiState> = _ui

    fun addRecipient(name: String, phone: String?, email: String?) = viewModelScope.launch {
        repo.saveRecipient(Recipient(name = name, phone = phone, email = email))
    }

    fun deleteLog(log: MessageLog) = viewModelScope.launch { repo.deleteLog(log) }
    fun clearLogs() = viewModelScope.launch { repo.clearLogs() }

    /** Domyślna zawartość wiadomości dla zadania (temat, treść maila, treść SMS, liczba załączników). */
    suspend fun buildDefaults(taskId: Long?): SendDefaults {
        // When there is no task id, or the task no longer exists, both paths return a generic
        // subject, empty bodies and zero attachments.
        if (taskId == null) return SendDefaults("Powiadomienie z Terminarza", "", "", 0)
        val task = repo.getTask(taskId) ?: return SendDefaults("Powiadomienie z Terminarza", "", "", 0)
        val stages = repo.stagesOnce(task.id)
        val atts = repo.allAttachmentsForTask(task.id).size

        // For example, title "Raport" with a blank description, no due date and no stages gives
        // "Raport", a blank line, "Termin: brak", then the priority and status lines. The final
        // trim drops the newline left by the last appendLine.
        val body = buildString {
            appendLine(task.title)
            appendLine()
            if (task.description.isNotBlank()) {
                appendLine(task.description)
                appendLine()
            }
            appendLine("Termin: ${task.dueAt?.let { fullFmt.format(Date(it)) } ?: "brak"}")
            appendLine("Priorytet: ${task.priority.displayName()}")
            appendLine("Status: ${task.status.displayName()}")
            if (stages.isNotEmpty()) {
                appendLine()
                appendLine("Etapy:")
                stages.forEach { st ->
                    appendLine(" - ${st.name}")
                    if (st.description.isNotBlank()) appendLine("     ${st.description}")
                }
            }
        }.trim()

        // SMS: zwięzła, jednozdaniowa treść WŁASNA (nie kopiuje opisu zadania ani etapów).
        val smsBody = "Przypomnienie: ${task.title}" +
                (task.dueAt?.let { " — termin ${fullFmt.format(Date(it))}" } ?: "")

        // The subject carries the task title, while attachmentCount counts every attachment of
        // the task.
        return SendDefaults("Terminarz: ${task.title}", body, smsBody, atts)
    }

    /**
     * Wysłanie wiadomości do wybranych [targets].
     * SMS: automatycznie lub z potwierdzeniem zgodnie z trybem. E-mail: zawsze z potwierdzeniem.
     */
    fun send(
        taskId: Long?,
        subject: String,
        emailBody: String,
        smsBody: String,
        targets: List<TargetSelection>
    ) = viewModelScope.launch {
        // Replacing the whole state discards any report and unlaunched intents from a previous
        // send.
        _ui.value = MessageUiState(sending = true)

        // Targets flagged for a channel but lacking that address are skipped silently, and kept
        // addresses are trimmed.
        val emailPairs = targets.filter { it.viaEmail && !it.email.isNullOrBlank() }
            .map { it.recipientName to it.email!!.trim() }
        val smsPairs = targets.filter { it.viaSms && !it.phone.isNullOrBlank() }
            .map { it.recipientName to it.phone!!.trim() }

        val intents = mutableListOf<Intent>()
        var report = SendReport()

        // E-mail (zawsze z potwierdzeniem)
        if (emailPairs.isNotEmpty()) {
            // Attachment URIs are added only when the message is tied to a task.
            val uris = if (taskId != null)
                repo.allAttachmentsForTask(taskId).map { attachmentStore.uriFor(it) } else emptyList()
            // If buildEmailIntent returns null, nothing is added and the UI gets no email intent.
            messaging.buildEmailIntent(taskId, emailPairs, subject, emailBody, uris)?.let { intents.add(it) }
        }

        // SMS
        if (smsPairs.isNotEmpty()) {
            // first() reads the currently stored mode once for this send.
            val mode = settings.sendMode.first()
            if (mode == SendMode.AUTOMAT) {
                // Only the automatic path fills report. Otherwise it stays the default
                // SendReport().
                report = messaging.sendSmsAutomatic(taskId, smsPairs, smsBody)
            } else {
                messaging.buildSmsIntent(taskId, smsPairs, smsBody)?.let { intents.add(it) }
            }
        }

        // An email intent and an SMS intent can both be present in the list.
        _ui.value = MessageUiState(report = report, intentsToLaunch = intents, sending = false)
    }

    /** Zeruje listę intencji oczekujących na wykonanie. */
    fun consumeIntents() {
        // Only the intents are cleared. The report is kept so the UI can still show the outcome.
        _ui.value = _ui.value.copy(intentsToLaunch = emptyList())
    }

    /**
     * One formatter serves both the email body and the SMS text, so both show dates in the same
     * Polish day-first pattern.
     */
    private val fullFmt = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("pl"))

    /**
     * The when is exhaustive, so adding a Priority constant breaks compilation until a label is
     * added here. The same holds for TaskStatus below.
     */
    private fun Priority.displayName() = when (this) {
        Priority.PILNE_WAZNE -> "Pilne i ważne"
        Priority.WAZNE -> "Ważne"
        Priority.PILNE -> "Pilne"
        Priority.ZWYKLE -> "Zwykłe"
    }

    private fun TaskStatus.displayName() = when (this) {
        TaskStatus.DO_ZROBIENIA -> "Do zrobienia"
        TaskStatus.W_TRAKCIE -> "W trakcie"
        TaskStatus.ZABLOKOWANE -> "Zablokowane"
        TaskStatus.ZROBIONE -> "Zrobione"
    }
}
