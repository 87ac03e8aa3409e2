/*
 * Checks the repository, the message DAO and the settings against a real Room database and
 * DataStore under Robolectric. Each test inherits AppTest, whose rule deletes the database and
 * clears the settings afterwards, so no test sees another's rows. The tests cover query semantics,
 * save and delete cascades, log ordering, the upgrade of a hand-built version 1 database, and
 * reading settings back through a fresh SettingsRepository.
 */
package com.fenritra.terminarz.data

import android.database.sqlite.SQLiteDatabase
import com.fenritra.terminarz.AppTest
import com.fenritra.terminarz.data.model.Attachment
import com.fenritra.terminarz.data.model.Channel
import com.fenritra.terminarz.data.model.MessageLog
import com.fenritra.terminarz.data.model.MessageStatus
import com.fenritra.terminarz.data.model.Recipient
import com.fenritra.terminarz.data.model.SendMode
import com.fenritra.terminarz.data.model.Stage
import com.fenritra.terminarz.data.model.Task
import com.fenritra.terminarz.data.model.TaskDependency
import com.fenritra.terminarz.data.model.TaskStatus
import com.fenritra.terminarz.data.settings.SettingsRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest : AppTest() {
    /**
     * This is a getter, so each use reads app.repository again rather than holding one instance
     * for the whole class.
     */
    private val repo get() = app.repository

    /**
     * Returns whatever saveTask returns, which the tests use as the new task's id.
     */
    private suspend fun task(title: String, due: Long? = null, month: String? = null, desc: String = "") =
        repo.saveTask(Task(title = title, dueAt = due, plannedMonth = month, description = desc))

    @Test
    fun taskQueriesKeepTheirMeaning() = runBlocking {
        // The deadlines 999, 1000 and 2000 sit just before the start, on the start and on the end
        // of the range checked below.
        task("przed", due = 999)
        task("od", due = 1000)
        task("do", due = 2000)
        task("bez terminu")
        task("z etapem")
        task("czerwiec", month = "2027-06")
        task("maj", month = "2027-05", desc = "opis ABC")
        task("maj 2", month = "2027-05")
        // The stage is added after all the tasks are saved, and having it takes "z etapem" out of
        // the waiting room.
        val withStage = repo.observeAll().first().first { it.title == "z etapem" }
        repo.saveStage(Stage(taskId = withStage.id, name = "etap"))

        // [from, to): the end is left out.
        assertEquals(listOf("od"), repo.observeInRange(1000, 2000).first().map { it.title })
        // Waiting room: no deadline and no stage, newest first.
        assertEquals(setOf("bez terminu", "czerwiec", "maj", "maj 2"), repo.observeWaitingRoom().first().map { it.title }.toSet())
        // The caller's wildcards, matched in the description too.
        assertEquals(listOf("maj"), repo.search("%abc%").first().map { it.title })
        // Without % the pattern has to match a whole title or description, and none of them is
        // "abc", so the search adds no wildcards of its own.
        assertEquals(emptyList<Task>(), repo.search("abc").first())
        // Months come back newest first and each only once, even though two tasks share 2027-05.
        assertEquals(listOf("2027-06", "2027-05"), repo.observePlannedMonths().first())
        assertEquals(setOf("maj", "maj 2"), repo.observeByPlannedMonth("2027-05").first().map { it.title }.toSet())
    }

    @Test
    fun savingATaskAgainKeepsItsIdStagesAndAttachments() = runBlocking {
        val id = task("zadanie")
        // The stages are inserted out of order to check that stagesOnce sorts them by sortOrder,
        // not by insertion.
        repo.saveStage(Stage(taskId = id, name = "drugi", sortOrder = 1))
        repo.saveStage(Stage(taskId = id, name = "pierwszy", sortOrder = 0))
        repo.addAttachment(Attachment(taskId = id, fileName = "a.txt", mimeType = "text/plain", localPath = "/x", sizeBytes = 1))
        val saved = repo.getTask(id)!!

        // Saving the stored copy again must return the same id and leave its stages and attachment
        // in place.
        assertEquals(id, repo.saveTask(saved.copy(status = TaskStatus.ZROBIONE)))
        assertEquals(TaskStatus.ZROBIONE, repo.getTask(id)!!.status)
        assertEquals(listOf("pierwszy", "drugi"), repo.stagesOnce(id).map { it.name })
        assertEquals(1, repo.allAttachmentsForTask(id).size)
    }

    @Test
    fun deletingATaskTakesItsStagesAttachmentsAndLinks() = runBlocking {
        val a = task("a")
        val b = task("b")
        val stage = repo.saveStage(Stage(taskId = a, name = "etap"))
        repo.addAttachment(Attachment(taskId = a, stageId = stage, fileName = "f", mimeType = "text/plain", localPath = "/x", sizeBytes = 1))
        repo.addDependency(TaskDependency(fromTaskId = a, toTaskId = b))
        // Adding the same link twice must still leave a single entry. observeDependencies(b) lists
        // links in which b is the blocked task.
        repo.addDependency(TaskDependency(fromTaskId = a, toTaskId = b))
        assertEquals(listOf(TaskDependency(a, b)), repo.observeDependencies(b).first())

        // Deleting a must also remove its stage, the attachment tied to that stage, and the link
        // to b.
        repo.deleteTask(repo.getTask(a)!!)

        assertEquals(emptyList<Stage>(), repo.stagesOnce(a))
        assertEquals(emptyList<Attachment>(), repo.allAttachmentsForTask(a))
        assertEquals(emptyList<TaskDependency>(), repo.observeAllDependencies().first())
    }

    @Test
    fun recipientsAndLogsAreStoredAndCleared() = runBlocking {
        repo.saveRecipient(Recipient(name = "Zenon", phone = "+48600100200"))
        repo.saveRecipient(Recipient(name = "Adam", email = "adam@example.com"))
        // Recipients come back sorted by name, so Adam comes before Zenon even though he was saved
        // second.
        assertEquals(listOf("Adam", "Zenon"), repo.observeRecipients().first().map { it.name })

        // The logs are written through the DAO directly because the test needs the id returned by
        // insertLog for updateStatus.
        val dao = com.fenritra.terminarz.data.db.TerminarzDatabase.get(app).messageDao()
        val id = dao.insertLog(MessageLog(channel = Channel.SMS, target = "+48600100200", body = "x", createdAt = 1))
        dao.insertLog(MessageLog(channel = Channel.EMAIL, target = "adam@example.com", body = "y", createdAt = 2))
        dao.updateStatus(id, MessageStatus.BLAD, "kod 1")
        val logs = repo.observeLogs().first()
        // Logs come back newest createdAt first: the EMAIL entry (2) before the SMS one (1), so
        // logs[1] is the SMS whose status was set to BLAD.
        assertEquals(listOf(Channel.EMAIL, Channel.SMS), logs.map { it.channel })
        assertEquals(MessageStatus.BLAD to "kod 1", logs[1].status to logs[1].info)

        repo.clearLogs()
        assertEquals(emptyList<MessageLog>(), repo.observeLogs().first())
        // Clearing the logs leaves both recipients untouched.
        assertEquals(2, repo.observeRecipients().first().size)
    }

    @Test
    fun aVersion1DatabaseUpgradesWithItsRows() = runBlocking {
        // Builds the file by hand with plain SQLite, creating the databases folder first, and then
        // marks it as version 1. Opening it through the repository therefore has to upgrade it.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("terminarz.db").apply { parentFile!!.mkdirs() }, null).use { db ->
            db.execSQL("CREATE TABLE tasks (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `description` TEXT NOT NULL, `startAt` INTEGER, `deadline` INTEGER, `priority` TEXT NOT NULL, `status` TEXT NOT NULL, `progress` INTEGER NOT NULL, `manualProgress` INTEGER NOT NULL, `category` TEXT NOT NULL, `colorArgb` INTEGER NOT NULL, `googleEventId` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `eventDate` INTEGER, `projectName` TEXT NOT NULL, `niklasCode` TEXT NOT NULL, `participants` TEXT NOT NULL)")
            db.execSQL("CREATE TABLE stages (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `taskId` INTEGER NOT NULL, `name` TEXT NOT NULL, `dueAt` INTEGER, `weight` INTEGER NOT NULL, `progress` INTEGER NOT NULL, `year` INTEGER NOT NULL, `sortOrder` INTEGER NOT NULL, FOREIGN KEY(`taskId`) REFERENCES `tasks`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
            db.execSQL("CREATE INDEX `index_stages_taskId` ON `stages` (`taskId`)")
            db.execSQL("CREATE TABLE task_dependencies (`dependsOnTaskId` INTEGER NOT NULL, `taskId` INTEGER NOT NULL, `type` TEXT NOT NULL, PRIMARY KEY(`taskId`, `dependsOnTaskId`), FOREIGN KEY(`taskId`) REFERENCES `tasks`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`dependsOnTaskId`) REFERENCES `tasks`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
            db.execSQL("CREATE INDEX `index_task_dependencies_dependsOnTaskId` ON `task_dependencies` (`dependsOnTaskId`)")
            db.execSQL("CREATE TABLE message_log (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `taskId` INTEGER, `channel` TEXT NOT NULL, `target` TEXT NOT NULL, `recipientName` TEXT NOT NULL, `body` TEXT NOT NULL, `status` TEXT NOT NULL, `requestReadReceipt` INTEGER NOT NULL, `errorInfo` TEXT NOT NULL, `attemptedAt` INTEGER NOT NULL, `sentAt` INTEGER NOT NULL)")
            db.execSQL("CREATE TABLE recipients (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `fullName` TEXT NOT NULL, `phone` TEXT, `email` TEXT)")
            // Adds one row each for task 7, its stage 3 and recipient 1, which the assertions
            // below look up after the upgrade.
            db.execSQL("INSERT INTO tasks VALUES (7, 'stare', '', NULL, 5000, 'WAZNE', 'W_TRAKCIE', 0, 0, '', 0, NULL, 1, 1, NULL, '', '', '')")
            db.execSQL("INSERT INTO stages VALUES (3, 7, 'etap', NULL, 1, 0, 2024, 0)")
            db.execSQL("INSERT INTO recipients VALUES (1, 'Ola', '+48600', NULL)")
            db.version = 1
        }

        // The old deadline value comes back as dueAt. The newer fields get defaults: no planned
        // month, the two-rule reminder list, minute 0 and an empty stage description.
        val t = repo.getTask(7)!!
        assertEquals("stare" to 5000L, t.title to t.dueAt)
        assertNull(t.plannedMonth)
        assertEquals("DZIEN_PRZED,GODZINE_PRZED" to 0, t.reminders to t.reminderMinute)
        assertEquals(listOf("etap" to ""), repo.stagesOnce(7).map { it.name to it.description })
        // The old fullName value comes back as the recipient's name.
        assertEquals("Ola", repo.observeRecipients().first().single().name)
        // Inserting an attachment tied to the old task and stage shows that the upgraded database
        // has a working attachments table that accepts these ids.
        assertTrue(repo.addAttachment(Attachment(taskId = 7, stageId = 3, fileName = "f", mimeType = "m", localPath = "/p", sizeBytes = 0)) > 0)
    }

    @Test
    fun settingsAreReadBackByANewRepository() = runBlocking {
        // The values are written through one repository and read through a new one, so they must
        // come from storage rather than from instance state.
        SettingsRepository(app).apply {
            setSendMode(SendMode.AUTOMAT)
            setCalendarSyncEnabled(true)
            setPinHash("abc")
            setReminderHour(25)
        }
        val again = SettingsRepository(app)
        assertEquals(SendMode.AUTOMAT, again.sendMode.first())
        assertTrue(again.calendarSyncEnabled.first())
        assertEquals("abc", again.pinHash.first())
        // A reminder hour of 25 is read back as 23.
        assertEquals(23, again.reminderHour.first())
    }
}
