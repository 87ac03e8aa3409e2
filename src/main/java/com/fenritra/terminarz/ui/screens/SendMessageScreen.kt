/*
 * Composes a message for a task and hands it to the view model for sending. When the task id
 * changes, the screen loads default subject, e-mail body, SMS body and attachment count from the
 * view model, and the user can edit them. Recipients live only in this composition: each gets a
 * negative temporary id, and a state map holds its SMS/e-mail choice. The contact picker opens
 * through openContacts, which either shows it at once or asks for READ_CONTACTS first. Sending
 * maps each recipient to a TargetSelection for vm.send; the intents the view model returns in ui
 * are opened through a chooser and then consumed.
 */
package com.fenritra.terminarz.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.fenritra.terminarz.data.model.Recipient
import com.fenritra.terminarz.data.repo.DeviceContact
import com.fenritra.terminarz.data.repo.DeviceContacts
import com.fenritra.terminarz.messaging.TargetSelection
import com.fenritra.terminarz.ui.vm.MessageViewModel

/**
 * Screen entry point; taskId may be null and is passed as-is to buildDefaults and send, and both
 * callbacks are plain navigation hooks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SendMessageScreen(
    vm: MessageViewModel,
    taskId: Long?,
    onBack: () -> Unit,
    onOpenLogs: () -> Unit
) {
    val ctx = LocalContext.current
    // collectAsState makes every emission of smsMode or ui recompose this screen, which is what
    // re-triggers the intent-launch effect below.
    val smsMode by vm.smsMode.collectAsState()
    val ui by vm.ui.collectAsState()

    // Held with remember, not rememberSaveable, so the recipient list, selections and edited texts
    // are lost if the activity is recreated.
    var recipients by remember { mutableStateOf(emptyList<Recipient>()) }
    // Tymczasowe, ujemne id dla odbiorców spoza bazy
    var tempIdCounter by remember { mutableStateOf(-1L) }

    // Domyślne treści z bieżącego zlecenia
    var subject by remember { mutableStateOf("") }
    var emailBody by remember { mutableStateOf("") }
    var smsBody by remember { mutableStateOf("") }
    var attachmentCount by remember { mutableStateOf(0) }

    // I przelicz, gdy taskId się zmieni
    LaunchedEffect(taskId) {
        // Reruns whenever taskId changes and overwrites subject and both bodies, so anything the
        // user already typed is replaced by the new task's defaults.
        val d = vm.buildDefaults(taskId)
        subject = d.subject
        emailBody = d.emailBody
        smsBody = d.smsBody
        attachmentCount = d.attachmentCount
    }

    // Selekcja SMS/E-mail per odbiorca (id -> (viaSms, viaEmail))
    val selections = remember { mutableStateMapOf<Long, Pair<Boolean, Boolean>>() }

    // „Dodawanie ręczne”
    var showAdd by remember { mutableStateOf(false) }

    // Kontakty z telefonu
    val showContactsState = remember { mutableStateOf(false) }
    // Delegating to the state object, instead of a plain remembered var, lets the top-level
    // openContacts helper set the same flag this screen reads.
    var showContacts by showContactsState
    var contacts by remember { mutableStateOf(listOf<DeviceContact>()) }
    var contactsLoading by remember { mutableStateOf(false) }

    // Prośba o uprawnienie do kontaktów
    val contactsPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            // Setting the flag opens the picker dialog and also starts the load effect keyed on
            // showContacts.
            showContacts = true
        } else {
            Toast.makeText(ctx, "Brak zgody na dostęp do kontaktów", Toast.LENGTH_SHORT).show()
        }
    }
    // Local wrapper so button handlers need no arguments; it binds this screen's context, launcher
    // and flag.
    fun openContacts() = openContacts(ctx, contactsPermLauncher, showContactsState)

    // Kontakty wczytywane przy pierwszym otwarciu listy; błąd daje pustą listę
    LaunchedEffect(showContacts) {
        // Loading runs only while the cached list is empty, so a load that fails or finds no
        // contacts is retried on every reopening, while a non-empty list is never refreshed.
        if (showContacts && contacts.isEmpty()) {
            contactsLoading = true
            // Any exception from loading becomes an empty list, which the picker shows as "no
            // contacts" once loading is false.
            contacts = runCatching { DeviceContacts.load(ctx) }.getOrDefault(emptyList())
            contactsLoading = false
        }
    }

    // Po wysyłce — otwórz intenty
    LaunchedEffect(ui.intentsToLaunch) {
        // Keyed on the list itself, so the effect fires again for each new list the view model
        // emits. Each startActivity is wrapped separately, so one intent that cannot be opened
        // does not stop the others, and the toast is shown even if every launch failed.
        if (ui.intentsToLaunch.isNotEmpty()) {
            ui.intentsToLaunch.forEach { intent ->
                runCatching {
                    ctx.startActivity(Intent.createChooser(intent, "Wyślij przez"))
                }
            }
            // Called only after every intent in the list has been tried.
            vm.consumeIntents()
            Toast.makeText(ctx, "Otwarto aplikację do zatwierdzenia wysyłki", Toast.LENGTH_SHORT).show()
        }
    }

    // Dodaj odbiorcę z kolejnym tymczasowym id
    fun addRecipient(name: String, phone: String?, email: String?) {
        // The current counter value becomes the id and is then decremented, so the first added
        // recipient gets -1 and the next -2. Ids stay unique within this composition, which the
        // LazyColumn keys and the selections map depend on.
        recipients = recipients + Recipient(tempIdCounter, name, phone, email)
        tempIdCounter -= 1
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Wyślij wiadomość") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Wstecz")
                    }
                },
                actions = {
                    TextButton(onClick = onOpenLogs) { Text("Logi") }
                }
            )
        }
    ) { pad ->
        // Lista odbiorców
        LazyColumn(
            modifier = Modifier
                .padding(pad)
                .fillMaxSize()
                .padding(horizontal = 12.dp)
        ) {

            // Sekcja kompozycji
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Tryb SMS:", modifier = Modifier.weight(1f))
                    // Shows the mode value through its string form.
                    Text("$smsMode")
                }
                Spacer(Modifier.height(8.dp))
                // The attachment note appears only for a positive count; zero shows nothing.
                if (attachmentCount > 0) {
                    Text(
                        "Dołączono załączniki: $attachmentCount (dla SMS linki, dla e-mail ZIP)",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            item {
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = subject,
                    onValueChange = { subject = it },
                    label = { Text("Temat") },
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = emailBody,
                    onValueChange = { emailBody = it },
                    label = { Text("Treść e-mail") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 140.dp)
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = smsBody,
                    onValueChange = { smsBody = it },
                    label = { Text("Treść SMS") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 100.dp)
                )
                Spacer(Modifier.height(8.dp))

                // The contacts button turns red with white text while the list is empty, as a cue
                // that at least one recipient is needed.
                Row {
                    Button(
                        onClick = { openContacts() },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (recipients.isEmpty()) Color(0xFFD32F2F) else ButtonDefaults.buttonColors().containerColor,
                            contentColor = if (recipients.isEmpty()) Color.White else ButtonDefaults.buttonColors().contentColor
                        )
                    ) {
                        Text("Z kontaktów")
                    }
                    Spacer(Modifier.width(8.dp))
                    OutlinedButton(onClick = { showAdd = true }) {
                        Text("Dodaj ręcznie")
                    }
                }
                Spacer(Modifier.height(12.dp))
            }

            // Items are keyed by the temporary id. When a recipient has no entry in selections,
            // its channels default to whichever contact fields are non-blank. For example, phone
            // "+48123" with no e-mail gives (true, false). Tapping the SMS chip then stores
            // (false, false).
            items(recipients, key = { it.id }) { r ->
                val (vSms, vMail) = selections[r.id] ?: (!r.phone.isNullOrBlank() to !r.email.isNullOrBlank())
                // Each toggle writes the full pair, keeping the other channel's current value as
                // captured in this composition.
                RecipientRow(
                    recipient = r,
                    viaSms = vSms,
                    viaEmail = vMail,
                    onSms = { value -> selections[r.id] = value to vMail },
                    onEmail = { value -> selections[r.id] = vSms to value },
                    onRemove = { recipients = recipients.filterNot { it.id == r.id } }
                )
                Divider()
            }

            item {
                Spacer(Modifier.height(12.dp))
                Button(
                    onClick = {
                        if (recipients.isEmpty()) {
                            // Sending is blocked only for an empty list. A recipient with both
                            // channels switched off is still passed on, with both flags false.
                            Toast.makeText(ctx, "Dodaj co najmniej jednego odbiorcę", Toast.LENGTH_SHORT).show()
                        } else {
                            // Each recipient goes with what its row shows: the toggled chips, else
                            // the default (phone -> SMS, e-mail -> e-mail).
                            vm.send(taskId, subject, emailBody, smsBody, recipients.map { r ->
                                val (vSms, vMail) = selections[r.id] ?: (!r.phone.isNullOrBlank() to !r.email.isNullOrBlank())
                                // The temporary id is not passed on; only name, phone, e-mail and
                                // the two flags reach the view model.
                                TargetSelection(r.name, r.phone, r.email, viaSms = vSms, viaEmail = vMail)
                            })
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Wyślij")
                }
            }

            val report = ui.report
            // The report block is hidden when nothing was queued and there are no detail lines,
            // even if a report object exists.
            if (report != null && (report.queued > 0 || report.details.isNotEmpty())) {
                item {
                    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                        Text("Raport wysyłki", fontWeight = FontWeight.SemiBold)
                        Text("W kolejce: ${report.queued}", style = MaterialTheme.typography.bodySmall)
                        report.details.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
                        TextButton(onClick = onOpenLogs) { Text("Otwórz logi") }
                    }
                }
            }

            item {
                Spacer(Modifier.height(8.dp))
                Text("Uwaga: SMS z aplikacji wymaga dodatkowej zgody 'SEND_SMS'. Dbaj o numer w formacie E.164 (+48...).", style = MaterialTheme.typography.bodySmall)
            }
        }
    }

    // Dialog: dodaj ręcznie
    if (showAdd) {
        // Blank phone or e-mail fields become null, so the row omits the "tel:" and "e-mail:"
        // lines. The chip and default-selection checks treat blank and null alike.
        AddRecipientDialog(
            onDismiss = { showAdd = false },
            onAdd = { name, phone, email ->
                addRecipient(name, phone.ifBlank { null }, email.ifBlank { null })
                showAdd = false
            }
        )
    }

    // Dialog: kontakty
    if (showContacts) {
        // Picking a contact does not close the dialog, so several can be added in one visit. The
        // same contact picked twice becomes two recipients with different temporary ids.
        ContactPickerDialog(
            contacts = contacts,
            loading = contactsLoading,
            onDismiss = { showContacts = false },
            onPick = { c ->
                addRecipient(c.name, c.phone, c.email)
                Toast.makeText(ctx, "Dodano: ${c.name}", Toast.LENGTH_SHORT).show()
            }
        )
    }
}

/**
 * Searchable list of device contacts. Tapping a row calls onPick, and the only way to close the
 * dialog is onDismiss.
 */
@Composable
private fun ContactPickerDialog(
    contacts: List<DeviceContact>,
    loading: Boolean,
    onDismiss: () -> Unit,
    onPick: (DeviceContact) -> Unit
) {
    var query by remember { mutableStateOf("") }
    // Recomputed only when the query or the contact list changes. Matching is a case-insensitive
    // substring search on the name alone, and a blank query shows every contact.
    val filtered = remember(query, contacts) {
        if (query.isBlank()) contacts
        else contacts.filter { it.name.contains(query, ignoreCase = true) }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Zamknij") }
        },
        title = { Text("Wybierz kontakt") },
        text = {
            Column(Modifier.fillMaxWidth()) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    label = { Text("Szukaj") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(8.dp))
                // Loading takes precedence, so an empty result is reported only after loading has
                // finished.
                when {
                    loading -> {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(modifier = Modifier.size(20.dp))
                            Spacer(Modifier.width(8.dp))
                            Text("Wczytywanie…")
                        }
                    }
                    filtered.isEmpty() -> {
                        Text("Brak kontaktów do pokazania.", style = MaterialTheme.typography.bodySmall)
                    }
                    else -> {
                        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 360.dp)) {
                            items(filtered) { c ->
                                Row(
                                    Modifier
                                        .fillMaxWidth()
                                        .clickable { onPick(c) }
                                        .padding(vertical = 8.dp)
                                ) {
                                    Text(c.name, fontWeight = FontWeight.SemiBold)
                                    Spacer(Modifier.weight(1f))
                                    // Shows which channels a contact can use: phone and e-mail
                                    // give "SMS+EMAIL", phone only gives "SMS", and neither gives
                                    // "-".
                                    val tags = buildList {
                                        if (!c.phone.isNullOrBlank()) add("SMS")
                                        if (!c.email.isNullOrBlank()) add("EMAIL")
                                    }.joinToString("+").ifEmpty { "-" }
                                    Text(tags, style = MaterialTheme.typography.bodySmall)
                                }
                                Divider()
                            }
                        }
                    }
                }
            }
        }
    )
}

/**
 * One recipient entry with a remove button and two channel chips. The row holds no state;
 * selection comes from the caller, and each chip reports the negation of its current value.
 */
@Composable
private fun RecipientRow(
    recipient: Recipient,
    viaSms: Boolean,
    viaEmail: Boolean,
    onSms: (Boolean) -> Unit,
    onEmail: (Boolean) -> Unit,
    onRemove: () -> Unit
) {
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(recipient.name, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            TextButton(onClick = onRemove) { Text("Usuń") }
        }
        // Only null is checked here, so a blank string would still print a label. Manually added
        // recipients never reach this with blanks, because blanks are turned into null before
        // adding.
        recipient.phone?.let { Text("tel: $it", style = MaterialTheme.typography.bodySmall) }
        recipient.email?.let { Text("e-mail: $it", style = MaterialTheme.typography.bodySmall) }

        Row(verticalAlignment = Alignment.CenterVertically) {
            // A chip is disabled when its contact field is null or blank. This matches the default
            // selection, which is false in that case.
            FilterChip(
                selected = viaSms,
                onClick = { onSms(!viaSms) },
                label = { Text("SMS") },
                enabled = !recipient.phone.isNullOrBlank()
            )
            Spacer(Modifier.width(8.dp))
            FilterChip(
                selected = viaEmail,
                onClick = { onEmail(!viaEmail) },
                label = { Text("E-mail") },
                enabled = !recipient.email.isNullOrBlank()
            )
        }
    }
}

/**
 * Collects a name, phone and e-mail and returns them raw, so blank optional fields arrive as empty
 * strings.
 */
@Composable
private fun AddRecipientDialog(
    onDismiss: () -> Unit,
    onAdd: (name: String, phone: String, email: String) -> Unit
) {
    // The fields are remembered inside the dialog, so they start empty each time it is shown again
    // after being removed from composition.
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onAdd(name, phone, email) }, enabled = name.isNotBlank()) { Text("Dodaj") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Anuluj") }
        },
        title = { Text("Dodaj odbiorcę") },
        text = {
            Column {
                OutlinedTextField(
                    value = name, onValueChange = { name = it }, label = { Text("Imię i nazwisko") }, singleLine = true
                )
                OutlinedTextField(
                    value = phone, onValueChange = { phone = it }, label = { Text("Telefon (E.164)") }, singleLine = true
                )
                OutlinedTextField(
                    value = email, onValueChange = { email = it }, label = { Text("E-mail") }, singleLine = true
                )
            }
        }
    )
}

/**
 * Opens the contact picker directly when READ_CONTACTS is already granted. Otherwise it starts the
 * permission request, and the launcher's result callback opens the picker only if the user grants
 * it.
 */
internal fun openContacts(
    context: Context,
    contactsPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    showContactsState: MutableState<Boolean>,
) {
    val hasPerm = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.READ_CONTACTS
    ) == PackageManager.PERMISSION_GRANTED
    if (hasPerm) showContactsState.value = true else contactsPermLauncher.launch(Manifest.permission.READ_CONTACTS)
}
