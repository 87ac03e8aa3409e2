package com.fenritra.terminarz.security

import android.os.SystemClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Stan blokady sesji dla całego procesu. Zimny start i powrót po co najmniej [TIMEOUT_MS] w tle
 * blokują; czy blokada w ogóle obowiązuje, mówi ustawienie lockEnabled.
 */
object AppLockState {
    const val TIMEOUT_MS = 30_000L

    private val _locked = MutableStateFlow(true)
    val locked: StateFlow<Boolean> = _locked

    /** elapsedRealtime of the last move to the background; null until the first one. */
    private var backgroundSince: Long? = null

    fun onEnteredBackground() {
        backgroundSince = SystemClock.elapsedRealtime()
    }

    fun onEnteredForeground() {
        val since = backgroundSince ?: return
        if (SystemClock.elapsedRealtime() - since >= TIMEOUT_MS) _locked.value = true
        backgroundSince = null
    }

    fun unlock() {
        _locked.value = false
    }
}
