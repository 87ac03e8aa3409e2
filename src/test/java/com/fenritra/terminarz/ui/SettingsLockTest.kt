/*
 * Tests settings choices and the PIN lock. Each test launches MainActivity itself with
 * ActivityScenario and an empty compose rule, so settings can be preset before launch and the
 * lifecycle can be driven. Every test must call start before it touches the UI; close ends the
 * scenario afterwards. answerPermissions replies to the last permission request with one result
 * for all permissions asked. background stops the activity, moves the main looper's clock on, and
 * resumes it.
 */
package com.fenritra.terminarz.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import com.fenritra.terminarz.AppTest
import com.fenritra.terminarz.MainActivity
import com.fenritra.terminarz.data.model.SendMode
import com.fenritra.terminarz.eventually
import com.fenritra.terminarz.security.AppLock
import com.fenritra.terminarz.waitForNoText
import com.fenritra.terminarz.waitForText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SettingsLockTest : AppTest() {
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Set by start; close would fail in a test that never calls it.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>
    private val settings get() = app.settings

    private fun start() {
        // Android creates the manifest's providers at process start; Robolectric does not. This
        // one attaches ProcessLifecycleOwner, whose events drive the lock.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.fenritra.terminarz.androidx-startup")
        // Launching after the provider has been set up lets the lock see the process lifecycle
        // from the start.
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun close() = scenario.close()

    private fun openSettings() {
        compose.waitForText("Więcej")
        compose.onNodeWithText("Więcej").performClick()
        // The tab brings back its own screens: settings may be open there already.
        if (compose.onAllNodesWithText("Wysyłka SMS").fetchSemanticsNodes().isEmpty()) {
            compose.onNodeWithText("Ustawienia").performScrollTo().performClick()
        }
        compose.waitForText("Wysyłka SMS")
    }

    /** Answers the permission request that the last click made. */
    private fun answerPermissions(granted: Boolean) = scenario.onActivity { activity ->
        val request = shadowOf(activity).lastRequestedPermission
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Gives every requested permission the same result, in an array as long as the request.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
    }

    private fun background(seconds: Long) {
        // CREATED stops the activity, as when the app goes to the background.
        scenario.moveToState(Lifecycle.State.CREATED)
        // Moves the looper's clock on by the absence. The tests expect no lock after 5 s and a
        // lock after 31 s.
        ShadowLooper.idleMainLooper(seconds, java.util.concurrent.TimeUnit.SECONDS)
        scenario.moveToState(Lifecycle.State.RESUMED)
    }

    @Test
    fun choicesAreStoredAndShownAfterARebuild() {
        start()
        openSettings()
        compose.onNodeWithText("Automatycznie").performClick()
        answerPermissions(granted = false)
        compose.waitForIdle()
        // A refused permission keeps the mode at POLAUTOMAT.
        assertEquals(SendMode.POLAUTOMAT, runBlocking { settings.sendMode.first() })
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        compose.onNodeWithText("Automatycznie").performClick()
        // With the permission already granted, the same click stores AUTOMAT.
        compose.eventually { assertEquals(SendMode.AUTOMAT, runBlocking { settings.sendMode.first() }) }

        // Android answers a request made while another is open with nothing granted.
        compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch)).performClick()
        compose.waitForIdle()
        // Calendar sync stays off when no calendar permission was granted.
        assertFalse(runBlocking { settings.calendarSyncEnabled.first() })
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch)).performClick()
        compose.eventually { assertTrue(runBlocking { settings.calendarSyncEnabled.first() }) }

        // The letter is dropped, so "12a34" becomes "1234", the PIN whose hash is stored.
        compose.onNodeWithText("Nowy PIN (4–6 cyfr)").performScrollTo().performTextInput("12a34")
        compose.onNodeWithText("Zapisz PIN").performScrollTo().performClick()
        compose.eventually { assertEquals(AppLock.hashPin("1234"), runBlocking { settings.pinHash.first() }) }

        // Recreate rebuilds the activity, so the later checks read the stored choices rather than
        // screen state.
        scenario.recreate()
        openSettings()
        compose.waitForText("Blokada włączona", substring = true)
        compose.onNodeWithText("Automatycznie: telefon wysyła SMS", substring = true).assertExists()
        // Saving a PIN also switched the lock on.
        assertTrue(runBlocking { settings.lockEnabled.first() })
    }

    @Test
    fun thePinOpensTheAppAndALongAbsenceLocksItAgain() {
        runBlocking {
            // Preset before start, so the app opens already locked.
            settings.setPinHash(AppLock.hashPin("2580"))
            settings.setLockEnabled(true)
        }
        start()
        compose.waitForText("Terminarz jest zablokowany")
        compose.onNodeWithText("PIN").performTextInput("0000")
        compose.onNodeWithText("Odblokuj").performClick()
        // A wrong PIN keeps the lock and shows the error.
        compose.waitForText("Błędny PIN")
        compose.onNodeWithText("PIN").performTextInput("2580")
        compose.onNodeWithText("Odblokuj").performClick()
        compose.waitForText("Lista")

        // A short absence keeps the app unlocked.
        background(seconds = 5)
        compose.waitForText("Lista")
        compose.onNodeWithText("Terminarz jest zablokowany").assertDoesNotExist()

        // A long absence locks the app again.
        background(seconds = 31)
        compose.waitForText("Terminarz jest zablokowany")
        compose.onNodeWithText("PIN").performTextInput("2580")
        compose.onNodeWithText("Odblokuj").performClick()

        openSettings()
        compose.onNodeWithText("Wyłącz blokadę").performScrollTo().performClick()
        compose.eventually { assertFalse(runBlocking { settings.lockEnabled.first() }) }
        // With the lock off, even a 40 s absence shows no lock screen.
        background(seconds = 40)
        compose.waitForText("Więcej")
        compose.waitForNoText("Terminarz jest zablokowany")
    }
}
