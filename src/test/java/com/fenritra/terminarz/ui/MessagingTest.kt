/*
 * Tests the message screen and the message log. It covers defaults taken from the task, the
 * warning when no recipient is set, and e-mail and SMS handed to other apps through chooser
 * intents. It also covers automatic SMS whose log row follows broadcasts to SmsStatusReceiver, and
 * the log's filters, delete and clear. FakeContactsProvider stands in for the phone's contacts.
 * SplittingShadowSmsManager lets SmsManager send under Robolectric. openSendScreen seeds a task
 * with two attachments and opens the send screen. addByHand and send first scroll the one
 * scrollable container to the control they need.
 */
package com.fenritra.terminarz.ui

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract
import android.telephony.SmsManager
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.assertCountEquals
import com.fenritra.terminarz.data.db.TerminarzDatabase
import com.fenritra.terminarz.data.model.Attachment
import com.fenritra.terminarz.data.model.Channel
import com.fenritra.terminarz.data.model.MessageLog
import com.fenritra.terminarz.data.model.MessageStatus
import com.fenritra.terminarz.data.model.SendMode
import com.fenritra.terminarz.data.model.Task
import com.fenritra.terminarz.MainActivityTest
import com.fenritra.terminarz.eventually
import com.fenritra.terminarz.messaging.SmsStatusReceiver
import com.fenritra.terminarz.waitForNoText
import com.fenritra.terminarz.waitForText
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSmsManager
import org.robolectric.shadows.ShadowToast

/** The phone's contacts for the tests: phone and e-mail rows as ContactsContract gives them. */
class FakeContactsProvider : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    /**
     * Phone.CONTENT_URI gets phone rows; any other uri gets e-mail rows. Contact 1 has both a
     * phone and an e-mail, contact 2 only an e-mail.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        if (uri == Phone.CONTENT_URI) MatrixCursor(arrayOf(Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER)).apply {
            addRow(arrayOf(1L, "Jan Kowalski", "+48 600 100 200"))
            // A blank-named contact with a short number. The test checks that the picker never
            // shows it.
            addRow(arrayOf(3L, " ", "123"))
        } else MatrixCursor(arrayOf(Email.CONTACT_ID, Email.DISPLAY_NAME, Email.ADDRESS)).apply {
            addRow(arrayOf(1L, "Jan Kowalski", "jan@example.com"))
            addRow(arrayOf(2L, "Anna", "anna@example.com"))
        }
    /**
     * Writes are ignored; the app only reads contacts.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
}

/** Robolectric's SmsManager cannot split a text on SDK 35 (no SMS service): one part per text. */
@Implements(SmsManager::class)
class SplittingShadowSmsManager : ShadowSmsManager() {
    @Implementation
    fun divideMessage(text: String): ArrayList<String> = arrayListOf(text)
}

@RunWith(RobolectricTestRunner::class)
@Suppress("DEPRECATION")
class MessagingTest : MainActivityTest() {
    /**
     * Snapshot of the current log rows from the first flow emission.
     */
    private fun logs() = runBlocking { app.repository.observeLogs().first() }
    /**
     * Needs exactly one node with a scroll action. It scrolls that node until a node with the text
     * is composed.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))

    /** A task with two attachments whose files exist, opened on its send screen. */
    private fun openSendScreen(): Long {
        val id = runBlocking { app.repository.saveTask(Task(title = "Przegląd", description = "Opis przeglądu")) }
        listOf("a.pdf", "b.pdf").forEach { name ->
            val file = File(app.filesDir, "attachments/$name").apply { parentFile!!.mkdirs(); writeText(name) }
            runBlocking { app.repository.addAttachment(Attachment(taskId = id, fileName = name, mimeType = "application/pdf", localPath = file.path, sizeBytes = 5)) }
        }
        compose.onNodeWithText("Lista").performClick()
        compose.onNodeWithText("Wszystkie").performScrollTo().performClick()
        compose.waitForText("Przegląd")
        compose.onNodeWithText("Przegląd").performClick()
        compose.waitForText("Wyślij wiadomość")
        compose.onNodeWithText("Wyślij wiadomość").performScrollTo().performClick()
        // The subject defaults to "Terminarz: " plus the task title; seeing it means the send
        // screen is up.
        compose.waitForText("Terminarz: Przegląd")
        return id
    }

    private fun addByHand(name: String, phone: String, email: String) {
        scrollTo("Dodaj ręcznie")
        compose.onNodeWithText("Dodaj ręcznie").performClick()
        compose.onNodeWithText("Imię i nazwisko").performTextInput(name)
        // An empty argument leaves that field untouched, so a recipient can have only a phone or
        // only an e-mail.
        if (phone.isNotEmpty()) compose.onNodeWithText("Telefon (E.164)").performTextInput(phone)
        if (email.isNotEmpty()) compose.onNodeWithText("E-mail").performTextInput(email)
        compose.onNodeWithText("Dodaj").performClick()
    }

    private fun send() {
        scrollTo("Wyślij")
        compose.onNodeWithText("Wyślij").performClick()
    }

    @Test
    fun defaultsComeFromTheTaskAndNoRecipientOnlyWarns() {
        openSendScreen()
        compose.onNodeWithText("Przypomnienie: Przegląd").assertExists()
        // Counts the two seeded attachments.
        compose.onNodeWithText("Dołączono załączniki: 2", substring = true).assertExists()
        send()
        compose.waitForIdle()
        assertEquals("Dodaj co najmniej jednego odbiorcę", ShadowToast.getTextOfLatestToast())
        // The warning writes no log rows.
        assertEquals(emptyList<MessageLog>(), logs())
    }

    @Test
    fun emailAndSmsGoToTheirAppsForRecipientsByHandAndFromContacts() {
        Robolectric.setupContentProvider(FakeContactsProvider::class.java, ContactsContract.AUTHORITY)
        // Granted before the picker opens, so no permission request interrupts the test.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val taskId = openSendScreen()
        addByHand("Ola", "", "ola@example.com")
        scrollTo("Z kontaktów")
        compose.onNodeWithText("Z kontaktów").performClick()
        compose.waitForText("Anna")
        // The contact with a blank name is not offered, so no node shows its number.
        compose.onAllNodesWithText("123", substring = true).assertCountEquals(0)
        compose.onNodeWithText("Jan Kowalski").performClick()
        compose.onNodeWithText("Zamknij").performClick()
        // The picked contact's number is shown without spaces.
        scrollTo("tel: +48600100200")
        send()

        compose.eventually { assertEquals("Otwarto aplikację do zatwierdzenia wysyłki", ShadowToast.getTextOfLatestToast()) }
        // Three rows: two e-mails and one SMS.
        assertEquals(3, logs().size)
        val started = shadowOf(compose.activity)
        // The two chooser intents, each unwrapped to the intent it carries.
        val launched = List(2) { started.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!! }
        val mail = launched.single { it.action != Intent.ACTION_SENDTO }
        val sms = launched.single { it.action == Intent.ACTION_SENDTO }
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.action)
        // Both e-mail recipients go in one intent, the hand-added one first.
        assertArrayEquals(arrayOf("ola@example.com", "jan@example.com"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        @Suppress("DEPRECATION")
        assertEquals(2, mail.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.size)
        // The SMS uses an smsto uri with the number and no spaces.
        assertEquals("smsto:+48600100200", sms.dataString)
        assertEquals(
            setOf(Channel.EMAIL to "Ola", Channel.EMAIL to "Jan Kowalski", Channel.SMS to "Jan Kowalski"),
            logs().map { it.channel to it.recipientName }.toSet()
        )
        // Every row is PRZEKAZANA and tied to the task.
        logs().forEach { assertEquals(MessageStatus.PRZEKAZANA to taskId, it.status to it.taskId) }
    }

    @Test
    @Config(shadows = [SplittingShadowSmsManager::class])
    fun automaticSmsFollowsTheOperatorsReports() {
        // AUTOMAT makes the app send the SMS itself instead of opening another app.
        runBlocking { app.settings.setSendMode(SendMode.AUTOMAT) }
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        openSendScreen()
        // Both recipients get a phone but no e-mail.
        addByHand("Piotr", "+48500", "")
        addByHand("Ewa", "+48501", "")
        // A chip switched off is left out: Ewa only by e-mail, which she has not.
        scrollTo("tel: +48501")
        // Index 1 is the second recipient's SMS chip, as the chips appear in the order the
        // recipients were added.
        compose.onAllNodesWithText("SMS")[1].performClick()
        send()
        compose.eventually { scrollTo("W kolejce: 1") }
        // Only the first recipient's SMS is queued, and its row waits as OCZEKUJE.
        assertEquals(listOf(MessageStatus.OCZEKUJE), logs().map { it.status })

        val logId = logs().single().id
        assertEquals("+48500", logs().single().target)
        // The status intents that were handed to SmsManager for this log row.
        fun statusIntent(action: String, code: Int) = PendingIntent.getBroadcast(
            app, code, Intent(app, SmsStatusReceiver::class.java).setAction(action),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        )!!
        // Request codes are the log id × 10 plus 1 for sent and plus 2 for delivered; log id 1
        // gives 11 and 12. FLAG_NO_CREATE returns null unless a matching PendingIntent exists, so
        // !! checks that one was created for this row.
        val sent = statusIntent(SmsStatusReceiver.ACTION_SMS_SENT, logId.toInt() * 10 + 1)
        val delivered = statusIntent(SmsStatusReceiver.ACTION_SMS_DELIVERED, logId.toInt() * 10 + 2)
        fun report(pending: PendingIntent, code: Int) =
            app.sendOrderedBroadcast(shadowOf(pending).savedIntent, null, null, null, code, null, null)
        report(sent, Activity.RESULT_OK)
        compose.eventually { assertEquals(MessageStatus.WYSLANA, logs().single().status) }
        report(delivered, Activity.RESULT_OK)
        compose.eventually { assertEquals(MessageStatus.DOSTARCZONA to "Dostarczone do odbiorcy", logs().single().let { it.status to it.info }) }

        // A failed send is not turned into a delivery by a later report.
        report(sent, SmsManager.RESULT_ERROR_GENERIC_FAILURE)
        // A generic failure turns the row into BLAD.
        compose.eventually { assertEquals(MessageStatus.BLAD, logs().single().status) }
        report(delivered, Activity.RESULT_OK)
        // Gives the late delivery report time to be handled. Otherwise eventually could pass on
        // the state from before it.
        Thread.sleep(200)
        // Code 1 in the text is RESULT_ERROR_GENERIC_FAILURE; the later delivery report leaves
        // both status and info unchanged.
        compose.eventually { assertEquals(MessageStatus.BLAD to "Błąd wysyłki (kod 1)", logs().single().let { it.status to it.info }) }
        // Every report updated the same row; no new row was inserted.
        assertEquals(logId, logs().single().id)
    }

    @Test
    fun theLogListsFiltersDeletesAndClears() {
        // Rows go straight in through the DAO, skipping the sending flow.
        val dao = TerminarzDatabase.get(app).messageDao()
        runBlocking {
            dao.insertLog(MessageLog(channel = Channel.SMS, target = "+48500", recipientName = "Piotr", body = "x", status = MessageStatus.DOSTARCZONA, createdAt = 3))
            dao.insertLog(MessageLog(channel = Channel.EMAIL, target = "ola@example.com", body = "y", status = MessageStatus.PRZEKAZANA, createdAt = 2))
            // This row sets no status, so the model's default applies.
            dao.insertLog(MessageLog(channel = Channel.EMAIL, target = "jan@example.com", body = "z", info = "Przekazano", createdAt = 1))
        }
        compose.onNodeWithText("Więcej").performClick()
        compose.onNodeWithText("Dziennik wiadomości").performScrollTo().performClick()
        // A row reads as channel • target (name).
        compose.waitForText("SMS • +48500 (Piotr)")
        compose.onNodeWithText("Dostarczona ✓").assertExists()
        // The SMS filter hides the e-mail rows.
        compose.onNodeWithText("SMS").performClick()
        compose.waitForNoText("E-mail • ola@example.com")
        compose.onNodeWithText("E-mail").performClick()
        compose.waitForText("E-mail • ola@example.com")
        // The E-mail filter hides the SMS row.
        compose.onAllNodesWithText("SMS • +48500 (Piotr)").assertCountEquals(0)

        compose.onNodeWithText("Wszystkie").performClick()
        scrollTo("SMS • +48500 (Piotr)")
        compose.onNodeWithText("E-mail • jan@example.com").assertExists()
        // Deletes the first row shown; only the count is checked afterwards.
        compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Usuń wpis"))[0].performClick()
        compose.eventually { assertEquals(2, logs().size) }

        compose.onNodeWithContentDescription("Wyczyść dziennik").performClick()
        // Clearing needs a confirmation in a dialog.
        compose.onNodeWithText("Wyczyść").performClick()
        compose.waitForText("Brak wpisów w dzienniku.")
        assertEquals(emptyList<MessageLog>(), logs())
    }
}
