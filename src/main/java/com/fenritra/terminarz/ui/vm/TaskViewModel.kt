package com.fenritra.terminarz.ui.vm

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fenritra.terminarz.TerminarzApp
import com.fenritra.terminarz.data.model.Attachment
import com.fenritra.terminarz.data.model.Stage
import com.fenritra.terminarz.data.model.Task
import com.fenritra.terminarz.data.model.TaskDependency
import com.fenritra.terminarz.data.model.TaskStatus
import com.fenritra.terminarz.data.repo.AttachmentStore
import com.fenritra.terminarz.data.repo.CalendarSync
import com.fenritra.terminarz.data.repo.TaskRepository
import com.fenritra.terminarz.data.settings.SettingsRepository
import com.fenritra.terminarz.reminders.ReminderScheduler
import java.util.Calendar
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Centralny ViewModel. Udostępnia strumienie zadań (Flow -> StateFlow) dla
 * wszystkich widoków oraz cienkie wrappery akcji CRUD.
 */
class TaskViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast throws ClassCastException unless the Application is TerminarzApp.
     */
    private val repo = (app as TerminarzApp).repository
    private val scheduler = ReminderScheduler(app)
    private val attachmentStore = (app as TerminarzApp).attachments
    private val calendar = (app as TerminarzApp).calendar
    private val settings = (app as TerminarzApp).settings

    // ---- Strumienie widoków ----
    val allTasks: StateFlow<List<Task>> = repo.observeAll()
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    val waitingRoom: StateFlow<List<Task>> = repo.observeWaitingRoom()
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    val plannedMonths: StateFlow<List<String>> = repo.observePlannedMonths()
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    val allDependencies: StateFlow<List<TaskDependency>> = repo.observeAllDependencies()
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    // ---- Wyszukiwanie ----
    val query = MutableStateFlow("")
    /**
     * flatMapLatest cancels the previous search when the query changes, so only results for the
     * latest text are emitted. A blank or whitespace-only query shows every task; other text is
     * found anywhere in the searched columns.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val searchResults: StateFlow<List<Task>> = query
        .flatMapLatest { q -> if (q.isBlank()) repo.observeAll() else repo.search("%${q.trim()}%") }
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    // ---- Helpery strumieni parametrycznych ----
    fun tasksInMonth(month: String): Flow<List<Task>> = repo.observeByPlannedMonth(month)
    fun tasksInRange(from: Long, to: Long): Flow<List<Task>> = repo.observeInRange(from, to)
    fun tasksByStatus(status: TaskStatus): Flow<List<Task>> = repo.observeByStatus(status)
    fun stages(taskId: Long): Flow<List<Stage>> = repo.observeStages(taskId)
    fun dependencies(taskId: Long): Flow<List<TaskDependency>> = repo.observeDependencies(taskId)

    // ---- Akcje ----
    fun saveTask(task: Task) = viewModelScope.launch { saveTaskReturningId(task) }

    /**
     * Zapisuje zadanie, synchronizuje je z kalendarzem (jeśli włączone),
     * planuje przypomnienie i zwraca id.
     */
    suspend fun saveTaskReturningId(task: Task): Long {
        var toSave = task
        // Calendar sync runs only when enabled and the task has a due date. The event id is copied
        // in only when the call returns a new one; otherwise the stored googleEventId is kept.
        if (settings.calendarSyncEnabled.first() && toSave.dueAt != null) {
            val eventId = calendar.upsertEvent(toSave)
            if (eventId != null && eventId != toSave.googleEventId) {
                toSave = toSave.copy(googleEventId = eventId)
            }
        }
        val id = repo.saveTask(toSave)
        // The reminder is scheduled from the row re-read under the returned id, not from the
        // argument. If the read returns null, no reminder is scheduled, but the id is still
        // returned.
        val saved = repo.getTask(id)
        if (saved != null) scheduler.schedule(saved)
        return id
    }

    fun deleteTask(task: Task) = viewModelScope.launch {
        // The reminder is cancelled before the row is deleted, while the task object still carries
        // its data.
        scheduler.cancel(task)
        if (settings.calendarSyncEnabled.first()) calendar.deleteEvent(task.googleEventId)
        repo.deleteTask(task)
    }

    fun setStatus(task: Task, status: TaskStatus) = viewModelScope.launch {
        repo.saveTask(task.copy(status = status))
    }

    /**
     * Szybkie dodanie nowego zadania z samego tytułu. Puste/spacyjne tytuły
     * są ignorowane.
     */
    fun quickAdd(title: String) = viewModelScope.launch {
        if (title.isBlank()) return@launch
        repo.saveTask(Task(title = title.trim()))
    }

    /** Przenosi z Poczekalni na konkretny dzień. */
    fun assignDate(task: Task, dueAt: Long) = viewModelScope.launch {
        // dueAt and plannedMonth are kept exclusive: a date clears the month, a month clears the
        // date, and both null puts the task in the waiting room. Of these three moves, only
        // assigning a date schedules a reminder; the other two cancel the task's reminders.
        val id = repo.saveTask(task.copy(dueAt = dueAt, plannedMonth = null))
        repo.getTask(id)?.let { scheduler.schedule(it) }
    }

    /** Przenosi z Poczekalni do miesiąca planowania. */
    fun assignMonth(task: Task, month: String) = viewModelScope.launch {
        scheduler.cancel(task)
        repo.saveTask(task.copy(dueAt = null, plannedMonth = month))
    }

    /** Cofa zaplanowane zadanie do poczekalni. */
    fun backToWaitingRoom(task: Task) = viewModelScope.launch {
        scheduler.cancel(task)
        repo.saveTask(task.copy(dueAt = null, plannedMonth = null))
    }

    fun saveStage(stage: Stage) = viewModelScope.launch { repo.saveStage(stage) }

    /** Zapisuje etap i zwraca jego id. */
    suspend fun saveStageReturningId(stage: Stage): Long = repo.saveStage(stage)

    fun deleteStage(stage: Stage) = viewModelScope.launch { repo.deleteStage(stage) }

    fun addDependency(dep: TaskDependency) = viewModelScope.launch { repo.addDependency(dep) }

    suspend fun taskOnce(id: Long): Task? = repo.getTask(id)

    // ---- Załączniki ----
    fun attachments(taskId: Long): Flow<List<Attachment>> = repo.observeAttachments(taskId)

    /**
     * Importuje wybrany URI jako załącznik zadania i zapisuje wpis; gdy import
     * nie zwróci załącznika, nic nie robi.
     */
    fun addAttachment(taskId: Long, uri: Uri) = viewModelScope.launch {
        // If import yields no attachment, nothing is written to the repository.
        val att = attachmentStore.importFrom(uri, taskId) ?: return@launch
        repo.addAttachment(att)
    }

    fun stageAttachments(stageId: Long): Flow<List<Attachment>> =
        repo.observeStageAttachments(stageId)

    /** Załącznik do konkretnego etapu. */
    fun addStageAttachment(taskId: Long, stageId: Long, uri: Uri) = viewModelScope.launch {
        val att = attachmentStore.importFrom(uri, taskId, stageId) ?: return@launch
        repo.addAttachment(att)
    }

    fun removeAttachment(attachment: Attachment) = viewModelScope.launch {
        repo.deleteAttachment(attachment)
    }

    fun openAttachment(attachment: Attachment) {
        attachmentStore.open(attachment)
    }

    // ---- Zakresy dat ----
    companion object {
        fun rangeToday(): Pair<Long, Long> = dayRange(0)
        fun rangeTomorrow(): Pair<Long, Long> = dayRange(1)

        fun rangeWeek(): Pair<Long, Long> {
            val start = startOfDay(0)
            // The week is a fixed 7 × 86,400,000 = 604,800,000 ms from today's midnight. The end
            // is the first millisecond after the span, unlike dayRange.
            return start to (start + 7L * 24 * 60 * 60 * 1000)
        }

        fun rangeMonth(): Pair<Long, Long> {
            val start = startOfDay(0)
            // A fixed 30 days (2,592,000,000 ms), not the calendar month.
            return start to (start + 30L * 24 * 60 * 60 * 1000)
        }

        private fun dayRange(offsetDays: Int): Pair<Long, Long> {
            val start = startOfDay(offsetDays)
            // The end is inclusive: start + 86,399,999 ms, the last millisecond of the day.
            return start to (start + 24L * 60 * 60 * 1000 - 1)
        }

        private fun startOfDay(offsetDays: Int): Long {
            // This uses the default time zone. The day offset is applied before the time fields
            // are zeroed.
            val c = Calendar.getInstance()
            c.add(Calendar.DAY_OF_YEAR, offsetDays)
            c.set(Calendar.HOUR_OF_DAY, 0)
            c.set(Calendar.MINUTE, 0)
            c.set(Calendar.SECOND, 0)
            c.set(Calendar.MILLISECOND, 0)
            return c.timeInMillis
        }
    }
}
