/*
 * Creates the process-wide database, repositories and services once in onCreate and exposes them
 * as properties that other code reads through the Application object. It also registers a
 * process-level lifecycle observer that forwards background and foreground transitions to
 * AppLockState. Every property is lateinit with a private setter, so only this class assigns them,
 * and reading one before onCreate has run throws UninitializedPropertyAccessException.
 */
package com.fenritra.terminarz

import android.app.Application
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import com.fenritra.terminarz.data.db.TerminarzDatabase
import com.fenritra.terminarz.data.repo.AttachmentStore
import com.fenritra.terminarz.data.repo.CalendarSync
import com.fenritra.terminarz.data.repo.TaskRepository
import com.fenritra.terminarz.data.settings.SettingsRepository
import com.fenritra.terminarz.messaging.MessagingManager
import com.fenritra.terminarz.reminders.NotificationHelper
import com.fenritra.terminarz.security.AppLockState

/**
 * Punkt startowy aplikacji. Tworzy repozytoria i uslugi wspolne dla calej
 * aplikacji i udostepnia je przez obiekt Application.
 */
class TerminarzApp : Application() {

    lateinit var repository: TaskRepository
        private set
    lateinit var settings: SettingsRepository
        private set
    lateinit var messaging: MessagingManager
        private set
    lateinit var attachments: AttachmentStore
        private set
    lateinit var calendar: CalendarSync
        private set

    override fun onCreate() {
        super.onCreate()
        val db = TerminarzDatabase.get(this)
        // Both DAOs come from the same database singleton, so the repository shares one Room
        // instance with every other caller of TerminarzDatabase.get.
        repository = TaskRepository(db.taskDao(), db.messageDao())
        settings = SettingsRepository(this)
        messaging = MessagingManager(this)
        attachments = AttachmentStore(this)
        calendar = CalendarSync(this)

        // This runs on every process start, after the services are built and before any activity
        // is created.
        NotificationHelper.ensureChannel(this)

        // Obsluga blokady ekranu na poziomie procesu (nie per-ekran).
        ProcessLifecycleOwner.get().lifecycle.addObserver(
            LifecycleEventObserver { _, event ->
                when (event) {
                    // ProcessLifecycleOwner sends ON_STOP only after the last activity stops, and
                    // after a short delay, so moving between screens is not reported as going to
                    // the background.
                    Lifecycle.Event.ON_STOP -> AppLockState.onEnteredBackground()
                    Lifecycle.Event.ON_START -> AppLockState.onEnteredForeground()
                    else -> {}
                }
            }
        )
    }
}
