package com.fenritra.terminarz

import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.fenritra.terminarz.data.db.TerminarzDatabase
import com.fenritra.terminarz.data.settings.dataStore
import com.fenritra.terminarz.security.AppLockState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.After

/**
 * Robolectric keeps process-wide singletons between tests: after each test the database is
 * closed and deleted, the settings are cleared and the lock state goes back to a cold start.
 */
abstract class AppTest {
    val app: TerminarzApp get() = ApplicationProvider.getApplicationContext()

    @After
    fun resetAppState() {
        val field = TerminarzDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as TerminarzDatabase?)?.close()
        field.set(null, null)
        app.deleteDatabase("terminarz.db")
        runBlocking { app.dataStore.edit { it.clear() } }
        @Suppress("UNCHECKED_CAST")
        val locked = AppLockState::class.java.getDeclaredField("_locked").apply { isAccessible = true }
            .get(AppLockState) as MutableStateFlow<Boolean>
        locked.value = true
        AppLockState::class.java.getDeclaredField("backgroundSince").apply { isAccessible = true }.set(AppLockState, null)
    }
}
