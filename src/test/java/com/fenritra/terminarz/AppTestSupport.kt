package com.fenritra.terminarz

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.content.FileProvider
import androidx.datastore.preferences.core.edit
import androidx.startup.AppInitializer
import androidx.test.core.app.ApplicationProvider
import com.fenritra.terminarz.data.db.TerminarzDatabase
import com.fenritra.terminarz.data.settings.dataStore
import com.fenritra.terminarz.security.AppLockState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource

/**
 * Robolectric keeps process-wide singletons between tests: after each test the database is
 * closed and deleted, the settings are cleared, the lock state goes back to a cold start, and
 * androidx.startup and FileProvider forget the last test's app.
 */
abstract class AppTest {
    val app: TerminarzApp get() = ApplicationProvider.getApplicationContext()

    /** Outermost, so that it runs after an activity rule has closed its activity. */
    @get:Rule(order = 0)
    val resetRule = object : ExternalResource() {
        override fun after() = resetAppState()
    }

    private fun resetAppState() {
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
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }
}

/** A test that starts MainActivity, as the launcher does. */
abstract class MainActivityTest : AppTest() {
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /** The bottom bar shows once the lock setting has been read. */
    @Before
    fun waitForStart() = compose.waitForText("Lista")
}

/** Waits until a node with this text (or content description) exists. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) = waitUntil(10_000) {
    onAllNodes(hasText(text, substring) or hasContentDescription(text, substring)).fetchSemanticsNodes().isNotEmpty()
}

/** Waits until no node shows this text. */
fun ComposeTestRule.waitForNoText(text: String, substring: Boolean = false) = waitUntil(10_000) {
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty()
}

/** Runs [check] until it passes, idling the app in between (Room and DataStore work off the main thread). */
fun ComposeTestRule.eventually(check: () -> Unit) {
    waitUntil(10_000) { waitForIdle(); runCatching(check).isSuccess }
    check()
}
