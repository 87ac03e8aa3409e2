/*
 * These Robolectric UI tests check the app's main navigation, each one starting MainActivity
 * through MainActivityTest. Both tests click a bottom-bar or menu entry and then wait for a text
 * that only the target screen shows.
 */
package com.fenritra.terminarz

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest : MainActivityTest() {
    @Test
    fun startsOnTheBoardAndSwitchesTabs() {
        compose.waitForText("Do zrobienia")
        compose.onNodeWithText("Tablica").assertIsSelected()
        compose.onNodeWithText("Lista").performClick()
        compose.waitForText("Wszystkie")
        compose.onNodeWithText("Lista").assertIsSelected()
        compose.onNodeWithText("Poczekalnia").performClick()
        compose.waitForText("Szybkie dodanie")
        compose.onNodeWithText("Więcej").performClick()
        compose.waitForText("O programie")
        compose.onNodeWithText("Tablica").performClick()
        compose.waitForText("Zablokowane")
    }

    @Test
    fun everyMoreEntryOpensItsScreen() {
        val entries = listOf(
            "Statystyki" to "Rozkład wg statusu",
            "Plan miesięcy" to "Brak zadań do pokazania.",
            "Wykres Gantta" to "Brak zadań z terminem do pokazania na osi czasu.",
            "Dziennik wiadomości" to "Brak wpisów w dzienniku.",
            "Ustawienia" to "Wysyłka SMS",
            "O programie" to "Planer zadań",
        )
        compose.onNodeWithText("Więcej").performClick()
        // Each pair is a More-menu entry and a text its screen shows. performScrollTo reaches
        // entries below the visible area, and the back press returns to the menu before the next
        // entry.
        for ((entry, shows) in entries) {
            compose.waitForText(entry)
            compose.onNodeWithText(entry).performScrollTo().performClick()
            // Substring matching lets the expected text count even when it is part of a longer
            // line.
            compose.waitForText(shows, substring = true)
            compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        }
    }
}
