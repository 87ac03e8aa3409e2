/*
 * Runs Robolectric UI tests on the task detail screen for four features: attachments, calendar
 * sync, reminder alarms and the reminder-time rules in ReminderScheduler. Most tests seed a task
 * through the repository, then reach its detail screen with openTask. They drive the app with
 * clicks and read the results back from three places: the repository, the in-memory
 * FakeCalendarProvider, or Robolectric shadows of AlarmManager and NotificationManager. Checks
 * that depend on a save finishing are wrapped in eventually. The pick helper only works right
 * after a click that opened the document picker, because it answers the last started activity.
 */
package com.fenritra.terminarz.ui

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.CalendarContract
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.fenritra.terminarz.data.model.Stage
import com.fenritra.terminarz.data.model.Task
import com.fenritra.terminarz.MainActivityTest
import com.fenritra.terminarz.eventually
import com.fenritra.terminarz.reminders.ReminderScheduler
import com.fenritra.terminarz.ui.vm.TaskViewModel
import com.fenritra.terminarz.waitForNoText
import com.fenritra.terminarz.waitForText
import java.io.File
import java.util.Calendar
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The device calendar for the tests: one writable calendar and its events, in memory. */
class FakeCalendarProvider : ContentProvider() {
    /**
     * Rows the app inserted, keyed by the id that insert handed out. The map is public so a test
     * can read exactly what the app wrote.
     */
    val events = mutableMapOf<Long, ContentValues>()
    /**
     * The first insert gets id 100, and each later insert gets one more. An id is never reused
     * after a delete.
     */
    private var nextId = 100L
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    /**
     * Every query gets the same one-row cursor holding _ID 1, whatever the uri, projection or
     * selection. Any calendar lookup therefore finds exactly one calendar.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(CalendarContract.Calendars._ID)).apply { addRow(arrayOf(1L)) }
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // Stores a copy of the values, so a later change to the caller's ContentValues does not
        // alter the stored event.
        events[nextId] = ContentValues(values)
        // Returns the uri with the id appended; the first event comes back as the uri plus /100.
        // The app reads the event id from that uri.
        return ContentUris.withAppendedId(uri, nextId++)
    }
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?): Int {
        // An update for an unknown id changes nothing and reports 0 rows.
        val old = events[ContentUris.parseId(uri)] ?: return 0
        // Merges the new values into the stored row, so keys not sent keep their old values.
        old.putAll(values)
        return 1
    }
    /**
     * Reports one deleted row only when the id existed.
     */
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = if (events.remove(ContentUris.parseId(uri)) != null) 1 else 0
}

@RunWith(RobolectricTestRunner::class)
class AttachmentsRemindersCalendarTest : MainActivityTest() {
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private val day = 24 * 60 * 60 * 1000L
    /**
     * Scrolls first so that a node below the fold can take the click.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /**
     * The first emission of the repository's task flow, used as a snapshot of all stored tasks.
     */
    private fun tasks() = runBlocking { app.repository.observeAll().first() }

    /**
     * Saves the task, then opens it from the list's "Wszystkie" tab. Returns the id from saveTask.
     * The title must be the only node with that text. The wait for "Usuń zadanie" marks that the
     * detail screen is up.
     */
    private fun openTask(task: Task): Long {
        val id = runBlocking { app.repository.saveTask(task) }
        compose.onNodeWithText("Lista").performClick()
        compose.onNodeWithText("Wszystkie").performScrollTo().performClick()
        compose.waitForText(task.title)
        compose.onNodeWithText(task.title).performClick()
        compose.waitForText("Usuń zadanie")
        return id
    }

    /** Answers the document picker that the last click started with this file. */
    private fun pick(file: File) {
        val activity = shadowOf(compose.activity)
        // peek leaves the request in the queue; it only reads the intent the picker was started
        // with.
        val request = activity.peekNextStartedActivityForResult()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // Delivers the result on the UI thread, as the activity-result callback expects, with a
        // file uri to the sample file.
        compose.runOnUiThread { activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
    }

    /**
     * Writes the five bytes of "hello", which is why the attachment row shows "(5 B)".
     */
    private fun sampleFile() = File(app.cacheDir, "notatka.txt").apply { writeText("hello") }

    @Test
    fun aPickedFileIsCopiedOpenedAndRemoved() {
        val id = openTask(Task(title = "Umowa"))
        click("＋ Dodaj załącznik")
        pick(sampleFile())
        compose.waitForText("📎 notatka.txt (5 B)")
        // Exactly one attachment is stored for the task.
        val att = runBlocking { app.repository.allAttachmentsForTask(id) }.single()
        val copy = File(att.localPath)
        assertEquals("hello", copy.readText())
        // The stored path lies under filesDir rather than the cache source, so the app keeps its
        // own copy.
        assertTrue(copy.path.startsWith(app.filesDir.path))

        click("Podgląd")
        // The preview starts a chooser; the real VIEW intent travels inside EXTRA_INTENT.
        val chooser = shadowOf(app).nextStartedActivity
        @Suppress("DEPRECATION")
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("content://com.fenritra.terminarz.fileprovider", "${view.data!!.scheme}://${view.data!!.authority}")
        // The read grant must be set, or the receiving app could not open the content uri.
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading through the content resolver shows that the provider serves the copied bytes.
        assertEquals("hello", app.contentResolver.openInputStream(view.data!!)!!.use { it.reader().readText() })

        click("✕")
        compose.waitForNoText("📎 notatka.txt (5 B)")
        // Removing the row also deletes the copied file.
        assertFalse(copy.exists())
    }

    @Test
    fun aStagesFileGoesToThatStage() {
        val id = runBlocking { app.repository.saveTask(Task(title = "Budowa")) }
        // saveStage returns the stage's id, which the attachment's stageId must equal.
        val stage = runBlocking { app.repository.saveStage(Stage(taskId = id, name = "Fundamenty")) }
        // The stored task is passed so that openTask gets a task that already carries this id.
        openTask(runBlocking { app.repository.getTask(id)!! })
        // "＋ Załącznik" is the per-stage button, unlike the task-level "＋ Dodaj załącznik".
        click("＋ Załącznik")
        pick(sampleFile())
        compose.eventually {
            assertEquals(listOf(stage), runBlocking { app.repository.allAttachmentsForTask(id) }.map { it.stageId })
        }
    }

    @Test
    fun withSyncOnAnEventFollowsTheTask() {
        // Registers the fake under the calendar authority and returns its instance, so the test
        // can inspect events.
        val calendar = Robolectric.setupContentProvider(FakeCalendarProvider::class.java, CalendarContract.AUTHORITY)
        // Sync must be on before the save, or no event is written.
        runBlocking { app.settings.setCalendarSyncEnabled(true) }
        openTask(Task(title = "Spotkanie", dueAt = System.currentTimeMillis() + 3 * day))
        click("Zapisz")
        compose.eventually { assertEquals(listOf("Spotkanie"), calendar.events.values.map { it.getAsString(CalendarContract.Events.TITLE) }) }
        val eventId = calendar.events.keys.single()
        // The task stores the provider's event id as a string, for example "100".
        compose.eventually { assertEquals(eventId.toString(), tasks().single().googleEventId) }

        compose.onNodeWithText("Spotkanie").performTextReplacement("Spotkanie zarządu")
        click("Zapisz")
        compose.eventually { assertEquals("Spotkanie zarządu", calendar.events[eventId]?.getAsString(CalendarContract.Events.TITLE)) }
        // The rename updated the same event; no second event was inserted.
        assertEquals(1, calendar.events.size)

        click("Usuń zadanie")
        // Deleting the task removes its event too.
        compose.eventually { assertTrue(calendar.events.isEmpty()) }
    }

    @Test
    fun savingADatedTaskSchedulesRemindersThatNotify() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        openTask(Task(title = "Przegląd auta", dueAt = System.currentTimeMillis() + 3 * day))
        click("Zapisz")
        // A task due in three days yields exactly two alarms here.
        compose.eventually { assertEquals(2, alarms.scheduledAlarms.size) }

        // Fires the earliest alarm's PendingIntent as if the time had come.
        compose.runOnUiThread { alarms.nextScheduledAlarm!!.operation!!.send() }
        // Idling the main looper lets the broadcast run, so that the notification gets posted.
        shadowOf(Looper.getMainLooper()).idle()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // "android.title" is the key of Notification.EXTRA_TITLE.
        assertEquals("Przegląd auta", notifications.single().extras.getString("android.title"))

        // A move to a month or back to the waiting room takes the date, and its reminders, away.
        val vm = ViewModelProvider(compose.activity)[TaskViewModel::class.java]
        // The snapshot is taken once; both undo steps and the re-dating get this same copy, with
        // its original dueAt.
        val task = tasks().single()
        // Each pass clears the date, then restores it, so the next pass starts again from two
        // alarms.
        for (undate in listOf({ vm.assignMonth(task, "2027-03") }, { vm.backToWaitingRoom(task) })) {
            compose.runOnUiThread { undate() }
            compose.eventually { assertEquals(0, alarms.scheduledAlarms.size) }
            compose.runOnUiThread { vm.assignDate(task, task.dueAt!!) }
            compose.eventually { assertEquals(2, alarms.scheduledAlarms.size) }
        }

        click("Usuń zadanie")
        compose.eventually { assertEquals(0, alarms.scheduledAlarms.size) }
    }

    @Test
    fun reminderTimesFollowTheRules() {
        // A fixed moment at noon with zero milliseconds makes every expected time exact.
        val now = Calendar.getInstance().apply { set(2027, Calendar.MARCH, 1, 12, 0, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        // Due is three days after now at noon. With offsets of 60, 1440 and 10080 minutes, the
        // 10080 one lands seven days back, before now, so it is dropped. The other two come back
        // in ascending order.
        val due = now + 3 * day
        // Builds a time dayOffset days from now at hour:minute. Seconds and milliseconds stay zero
        // from now.
        fun at(dayOffset: Int, hour: Int, minute: Int) = Calendar.getInstance().apply {
            timeInMillis = now; add(Calendar.DAY_OF_YEAR, dayOffset); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute)
        }.timeInMillis

        // Minutes before the deadline; a time already past is left out.
        assertEquals(listOf(due - 1440 * 60_000L, due - 60 * 60_000L), ReminderScheduler.reminderTimes(listOf(60, 1440, 10080), due, 9, 0, now))
        // Daily until the deadline, from the next hour:minute on.
        assertEquals(listOf(at(1, 9, 30), at(2, 9, 30), at(3, 9, 30)), ReminderScheduler.reminderTimes(listOf(-1), due, 9, 30, now))
        // At 18:00 today's slot is still ahead of noon, so the series starts today. Day 3 at 18:00
        // lies after the noon deadline and is left out. With 9:30, today's slot has passed, and
        // day 3 at 9:30 is before noon, so days 1 to 3 are included.
        assertEquals(listOf(at(0, 18, 0), at(1, 18, 0), at(2, 18, 0)), ReminderScheduler.reminderTimes(listOf(-1), due, 18, 0, now))
        // Weekly: the first one, then every 7 days while before the deadline.
        assertEquals(listOf(at(1, 9, 0), at(8, 9, 0)), ReminderScheduler.reminderTimes(listOf(-2), now + 10 * day, 9, 0, now))
        // A deadline already past gives nothing.
        assertEquals(emptyList<Long>(), ReminderScheduler.reminderTimes(listOf(60, -1, -2), now - day, 9, 0, now))
    }

    @Test
    fun dailyRemindersUseTheTasksTimeElseTheSettingsTime() = runBlocking {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val scheduler = ReminderScheduler(app)
        app.settings.setReminderHour(7)
        app.settings.setReminderMinute(30)
        val due = System.currentTimeMillis() + 2 * day
        // The task sets no reminder hour or minute of its own, so the 7:30 from settings applies.
        val fromSettings = Task(id = 1, title = "a", dueAt = due, reminders = "CODZIENNIE")
        scheduler.schedule(fromSettings)
        val settingsTimes = alarms.scheduledAlarms.map { Calendar.getInstance().apply { timeInMillis = it.triggerAtTime } }
        // isNotEmpty guards the all-check, which would be true for an empty list.
        assertTrue(settingsTimes.isNotEmpty() && settingsTimes.all { it.get(Calendar.HOUR_OF_DAY) == 7 && it.get(Calendar.MINUTE) == 30 })

        scheduler.schedule(fromSettings.copy(reminderHour = 20, reminderMinute = 15))
        val own = alarms.scheduledAlarms.map { Calendar.getInstance().apply { timeInMillis = it.triggerAtTime } }
        // Both checks pass only if the second schedule replaced the 7:30 alarms instead of adding
        // to them.
        assertTrue(own.isNotEmpty() && own.all { it.get(Calendar.HOUR_OF_DAY) == 20 && it.get(Calendar.MINUTE) == 15 })
        scheduler.cancel(fromSettings)
        // Cancel removes every alarm of the task.
        assertEquals(0, alarms.scheduledAlarms.size)
    }
}
