/*
 * Tests the task screens. It covers the list tabs and search, and creating, editing and deleting a
 * task in the editor. It also covers stages and a blocking link, and kanban moves with a confirmed
 * delete. Finally it covers the waiting room's quick add, month and date assignment, plus the
 * month plan, stats and Gantt screens. Tasks are seeded with save and read back with tasks(), both
 * through the repository. Screens are reached through the bottom tabs, or from the kanban screen
 * the app opens on.
 */
package com.fenritra.terminarz.ui

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.fenritra.terminarz.data.model.Priority
import com.fenritra.terminarz.data.model.Task
import com.fenritra.terminarz.data.model.TaskDependency
import com.fenritra.terminarz.data.model.TaskStatus
import com.fenritra.terminarz.MainActivityTest
import com.fenritra.terminarz.eventually
import com.fenritra.terminarz.ui.screens.upcomingMonths
import com.fenritra.terminarz.ui.vm.TaskViewModel
import com.fenritra.terminarz.waitForNoText
import com.fenritra.terminarz.waitForText
import java.util.Calendar
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TaskScreensTest : MainActivityTest() {
    /**
     * Noon as an offset from the start of a day, so seeded tasks fall mid-day inside their range.
     */
    private val noon = 12 * 60 * 60 * 1000L
    private fun save(task: Task) = runBlocking { app.repository.saveTask(task) }
    private fun tasks() = runBlocking { app.repository.observeAll().first() }
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Today at 9:00:00.000. The tests expect a date picker confirmed with OK to store this time.
     */
    private fun today9() = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 9); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    @Test
    fun listTabsAndSearchShowTheirTasks() {
        // The first value of the range is the start of the day, and noon is added to it.
        save(Task(title = "T-dzis", dueAt = TaskViewModel.rangeToday().first + noon))
        save(Task(title = "T-jutro", dueAt = TaskViewModel.rangeTomorrow().first + noon))
        // Three days after today, inside "Tydzień" but outside "Jutro".
        save(Task(title = "T-3dni", dueAt = TaskViewModel.rangeToday().first + 3 * 24 * 60 * 60 * 1000L + noon))
        save(Task(title = "T-bez"))
        compose.onNodeWithText("Lista").performClick()
        compose.waitForText("T-dzis")
        // The list opens on today's tab, so tomorrow's task is hidden there.
        compose.onAllNodesWithText("T-jutro").assertCountEquals(0)
        compose.onNodeWithText("Jutro").performScrollTo().performClick()
        compose.waitForText("T-jutro")
        compose.onAllNodesWithText("T-dzis").assertCountEquals(0)
        compose.onNodeWithText("Tydzień").performScrollTo().performClick()
        compose.waitForText("T-3dni")
        // An undated task does not show on the week tab.
        compose.onAllNodesWithText("T-bez").assertCountEquals(0)
        compose.onNodeWithText("Wszystkie").performScrollTo().performClick()
        compose.waitForText("T-bez")
        // Search ignores case: "JUTR" still matches "T-jutro".
        compose.onNodeWithText("Szukaj").performTextInput("JUTR")
        compose.waitForNoText("T-bez")
        compose.onNodeWithText("T-jutro").assertExists()
    }

    @Test
    fun aTaskIsCreatedEditedAndDeleted() {
        compose.onNodeWithText("Lista").performClick()
        compose.onNodeWithContentDescription("Nowe zadanie").performClick()
        compose.onNodeWithText("Tytuł").performTextInput("Raport")
        click("Ustaw termin")
        // Accepting the picker's preset gives today at 9:00.
        compose.onNodeWithText("OK").performClick()
        click("Ważne")
        click("Zapisz")
        compose.eventually { assertEquals(listOf("Raport"), tasks().map { it.title }) }
        val created = tasks().single()
        assertEquals(today9() to Priority.WAZNE, created.dueAt to created.priority)

        compose.onNodeWithText("Raport").performTextReplacement("Raport końcowy")
        click("Zapisz")
        // Same id with the new title: the edit updated the task rather than adding one.
        compose.eventually { assertEquals(listOf(created.id to "Raport końcowy"), tasks().map { it.id to it.title }) }

        click("Usuń zadanie")
        compose.eventually { assertEquals(emptyList<Task>(), tasks()) }
        // After the delete, the app goes back to the list, which shows "Szukaj".
        compose.waitForText("Szukaj")
    }

    @Test
    fun aNewTaskIsShownAgainAfterSendingAndBack() {
        compose.onNodeWithText("Lista").performClick()
        compose.onNodeWithContentDescription("Nowe zadanie").performClick()
        compose.onNodeWithText("Tytuł").performTextInput("Przegląd floty")
        click("Zapisz")
        compose.waitForText("Wyślij wiadomość")
        click("Wyślij wiadomość")
        compose.waitForText("Terminarz: Przegląd floty")
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        // Back from the send screen returns to the editor of the task that was just saved.
        compose.waitForText("Usuń zadanie")
        // "Etapy" shows only for a stored task, so the editor now edits the saved one.
        compose.onNodeWithText("Etapy").assertExists()
        val id = tasks().single().id
        compose.onNodeWithText("Przegląd floty").performTextReplacement("Przegląd floty 2027")
        click("Zapisz")
        // The second save keeps the same id, so no duplicate task is created.
        compose.eventually { assertEquals(listOf(id to "Przegląd floty 2027"), tasks().map { it.id to it.title }) }
    }

    @Test
    fun stagesAndABlockingLinkAreAddedAndShown() {
        val id = save(Task(title = "Projekt"))
        save(Task(title = "Odbiór"))
        compose.onNodeWithText("Lista").performClick()
        compose.onNodeWithText("Wszystkie").performScrollTo().performClick()
        compose.waitForText("Projekt")
        compose.onNodeWithText("Projekt").performClick()
        compose.waitForText("Etapy")
        compose.onNodeWithText("Nazwa etapu").performScrollTo().performTextInput("Projekt wstępny")
        click("Dodaj etap")
        compose.waitForText("Projekt wstępny")
        compose.onNodeWithText("Nazwa etapu").performScrollTo().performTextInput("Wykonanie")
        click("Dodaj etap")
        compose.eventually {
            // Stages are returned in the order they were added.
            assertEquals(listOf("Projekt wstępny", "Wykonanie"), runBlocking { app.repository.stagesOnce(id) }.map { it.name })
        }

        click("＋ Blokuje zadanie…")
        compose.onNodeWithText("Odbiór").performClick()
        compose.waitForText("Blokuje: Odbiór")
        val odbior = tasks().first { it.title == "Odbiór" }
        // The link is stored as (blocking task, blocked task).
        assertEquals(listOf(TaskDependency(id, odbior.id)), runBlocking { app.repository.observeAllDependencies().first() })
    }

    @Test
    fun kanbanMovesOpensAndDeletesAfterConfirming() {
        // The app opens on the kanban, so the card shows without a tab click.
        val id = save(Task(title = "Karta"))
        compose.waitForText("Karta")
        compose.onNodeWithContentDescription("Przenieś w prawo").performScrollTo().performClick()
        compose.eventually { assertEquals(TaskStatus.W_TRAKCIE, tasks().single().status) }
        // Waits until the card can move back before clicking.
        compose.eventually { compose.onNodeWithContentDescription("Przenieś w lewo").assertIsEnabled() }
        compose.onNodeWithContentDescription("Przenieś w lewo").performScrollTo().performClick()
        compose.eventually { assertEquals(TaskStatus.DO_ZROBIENIA, tasks().single().status) }

        compose.onNodeWithContentDescription("Usuń").performScrollTo().performClick()
        // Cancel deletes nothing; the delete is clicked again to reach the dialog.
        compose.onNodeWithText("Anuluj").performClick()
        compose.onNodeWithContentDescription("Usuń").performScrollTo().performClick()
        compose.waitForText("Usunąć zadanie?")
        compose.onNodeWithText("Usuń").performClick()
        // Only the confirmed delete removes the task.
        compose.eventually { assertNull(runBlocking { app.repository.getTask(id) }) }
    }

    @Test
    fun kanbanOpensATask() {
        save(Task(title = "Karta"))
        compose.waitForText("Karta")
        compose.onNodeWithText("Otwórz").performScrollTo().performClick()
        compose.waitForText("Usuń zadanie")
    }

    @Test
    fun waitingRoomQuickAddsDatesAssignsAndDeletes() {
        compose.onNodeWithText("Poczekalnia").performClick()
        // Matches buttons with no text. hasText with "" and substring matches any node that has
        // text, so its negation leaves the icon-only buttons; their order on screen gives the
        // indices used below.
        val iconButtons = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and !hasText("", substring = true)
        compose.onNodeWithText("Szybkie dodanie").performTextInput("   ")
        // A blank title keeps the add button disabled.
        compose.onAllNodes(iconButtons)[0].assertIsNotEnabled()
        compose.onNodeWithText("Szybkie dodanie").performTextReplacement("Nowe")
        compose.onAllNodes(iconButtons)[0].performClick()
        compose.waitForText("Nowe")

        compose.onNodeWithText("Przypisz do miesiąca").performClick()
        // The second entry of upcomingMonths, as a stored key and its shown label.
        val (key, label) = upcomingMonths()[1]
        compose.onNodeWithText(label).performClick()
        compose.eventually { assertEquals(key, tasks().single().plannedMonth) }

        compose.onNodeWithText("Dodaj datę").performClick()
        compose.onNodeWithText("OK").performClick()
        compose.waitForText("Poczekalnia jest pusta 🎉")
        // Setting a date clears the planned month and takes the task out of the waiting room.
        assertEquals(today9() to null, tasks().single().let { it.dueAt to it.plannedMonth })

        save(Task(title = "Do usunięcia"))
        compose.waitForText("Do usunięcia")
        // Index 2 is this task's delete button.
        compose.onAllNodes(iconButtons)[2].performClick()
        compose.waitForText("Poczekalnia jest pusta 🎉")
        // Only the new task was deleted.
        assertEquals(1, tasks().size)

        compose.onNodeWithText("Miesiące").performClick()
        compose.waitForText("Plan miesięcy")
    }

    @Test
    fun monthPlanStatsAndGanttShowTheTasks() {
        // Seconds are left as they are; the test only needs the month.
        val due = Calendar.getInstance().apply { set(2027, Calendar.MARCH, 15, 10, 0) }.timeInMillis
        val a = save(Task(title = "Marcowe", dueAt = due, status = TaskStatus.ZROBIONE))
        val b = save(Task(title = "Planowane", plannedMonth = "2027-03", status = TaskStatus.W_TRAKCIE))
        // Starts a day after due and has no due date or month.
        save(Task(title = "Luźne", startAt = due + 86_400_000L))
        // Links the first task to the second, so the Gantt has a dependency to draw.
        runBlocking { app.repository.addDependency(TaskDependency(a, b)) }
        compose.onNodeWithText("Więcej").performClick()
        click("Plan miesięcy")
        // Two tasks count for that month: one by due date, one by planned month.
        compose.waitForText("Marzec 2027  (2)")
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        click("Statystyki")
        // One task of three is done: 1/3 is shown as 33%.
        compose.waitForText("33%")
        compose.onNodeWithText("W trakcie: 1").assertExists()
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        click("Wykres Gantta")
        compose.waitForText("Wykres Gantta")
        // The Gantt shows tasks, not its empty-state text.
        compose.onAllNodesWithText("Brak zadań", substring = true).assertCountEquals(0)
    }
}
