/*
 * Exposes the stored settings to the UI as StateFlows and writes changes back through
 * SettingsRepository on viewModelScope. Each flow starts collecting on its first subscriber and
 * shows a fixed default until the repository emits. Every setter returns its launched Job, so a
 * caller can join it to wait for the write. The lock setters also update AppLockState, so the
 * current session stays unlocked after the lock is turned off or a PIN is set.
 */
package com.fenritra.terminarz.ui.vm

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.fenritra.terminarz.TerminarzApp
import com.fenritra.terminarz.data.model.SendMode
import com.fenritra.terminarz.data.settings.SettingsRepository
import com.fenritra.terminarz.security.AppLock
import com.fenritra.terminarz.security.AppLockState

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SettingsViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Requires the application to be TerminarzApp; any other Application makes construction fail
     * with a ClassCastException.
     */
    private val settings: SettingsRepository = (app as TerminarzApp).settings

    /**
     * Readers see POLAUTOMAT until the repository's first emission arrives.
     */
    val smsMode: StateFlow<SendMode> = settings.sendMode
        .stateIn(viewModelScope, SharingStarted.Lazily, SendMode.POLAUTOMAT)

    val lockEnabled: StateFlow<Boolean> = settings.lockEnabled.stateIn(viewModelScope, SharingStarted.Lazily, false)
    val calendarSyncEnabled: StateFlow<Boolean> = settings.calendarSyncEnabled.stateIn(viewModelScope, SharingStarted.Lazily, false)
    /**
     * Together with reminderMinute this shows 9:00 before the stored time loads.
     */
    val reminderHour: StateFlow<Int> = settings.reminderHour.stateIn(viewModelScope, SharingStarted.Lazily, 9)
    val reminderMinute: StateFlow<Int> = settings.reminderMinute.stateIn(viewModelScope, SharingStarted.Lazily, 0)

    fun setReminderHour(hour: Int): Job = viewModelScope.launch { settings.setReminderHour(hour) }
    fun setReminderMinute(minute: Int): Job = viewModelScope.launch { settings.setReminderMinute(minute) }

    fun setSmsMode(mode: SendMode): Job {
        return viewModelScope.launch { settings.setSendMode(mode) }
    }

    fun setCalendarSync(v: Boolean): Job {
        return viewModelScope.launch { settings.setCalendarSyncEnabled(v) }
    }

    fun setLockEnabled(v: Boolean): Job {
        return viewModelScope.launch {
            settings.setLockEnabled(v)
            if (!v) AppLockState.unlock()   // wyłączając blokadę od razu odblokuj sesję
        }
    }

    fun setPin(pin: String): Job {
        return viewModelScope.launch {
            // The hash is written before the lock is enabled, so if the hash write throws, the
            // lock setting stays unchanged.
            settings.setPinHash(AppLock.hashPin(pin))
            settings.setLockEnabled(true)
            // Świeżo ustawiony PIN nie blokuje bieżącej sesji.
            AppLockState.unlock()
        }
    }
}
