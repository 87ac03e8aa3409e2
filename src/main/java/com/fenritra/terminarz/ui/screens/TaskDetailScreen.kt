/*
 * Edits one task on a single scrolling screen and writes it back through the shared TaskViewModel.
 * The form fields live in local Compose state: a LaunchedEffect fills them once from the stored
 * task, and save() turns them back into a Task. save() keeps the returned id, so the screen
 * switches from creating to editing. The stages, attachments, dependency links and message button
 * appear only once that id exists. One document picker serves both the task and its stages:
 * pendingStageId says where the next picked file goes, and the picker callback reads it and then
 * resets it.
 */
package com.fenritra.terminarz.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fenritra.terminarz.data.model.Priority
import com.fenritra.terminarz.data.model.ReminderRule
import com.fenritra.terminarz.data.model.Stage
import com.fenritra.terminarz.data.model.Task
import com.fenritra.terminarz.data.model.TaskDependency
import com.fenritra.terminarz.data.model.TaskStatus
import com.fenritra.terminarz.data.model.parseReminderOffsets
import com.fenritra.terminarz.data.model.serializeRules
import com.fenritra.terminarz.ui.vm.TaskViewModel
import kotlinx.coroutines.launch

/** Typy plików dla wyboru załącznika (zadania i etapu). */
val ATTACHMENT_TYPES = arrayOf("*/*")

/** Zasady, których wyprzedzenie jest w zapisanej liście przypomnień (nazwy lub minuty). */
private fun rulesOf(reminders: String): Set<ReminderRule> {
    // Each rule's name is parsed as a one-entry list to get its own offset. The rule is kept when
    // that offset appears among the stored ones, so a list written as rule names and one written
    // as minutes select the same rules.
    val offsets = parseReminderOffsets(reminders)
    return ReminderRule.entries.filter { parseReminderOffsets(it.name).single() in offsets }.toSet()
}

/** "GG:MM" -> godzina i minuta; inny tekst -> null (obowiązuje godzina z ustawień). */
private fun parseTime(s: String): Pair<Int, Int>? {
    // After trimming, this accepts one or two hour digits and exactly two minute digits: " 7:05 "
    // gives 7 to 5, while "7:5" and "24:00" give null.
    val m = Regex("""(\d{1,2}):(\d{2})""").matchEntire(s.trim()) ?: return null
    val h = m.groupValues[1].toInt()
    val min = m.groupValues[2].toInt()
    return if (h in 0..23 && min in 0..59) h to min else null
}

/**
 * Szczegóły zadania: null [taskId] tworzy nowe. Etapy, załączniki, powiązania i wysyłka
 * wiadomości są dostępne, gdy zadanie ma już id.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun TaskDetailScreen(
    taskVm: TaskViewModel,
    taskId: Long?,
    onBack: () -> Unit,
    onSendMsg: (Long?) -> Unit,
) {
    // This scope is tied to this composition, so a save still running when the screen leaves
    // composition is cancelled with it.
    val scope = rememberCoroutineScope()
    // Saved, so that a task made here is loaded again after navigation or recreation.
    var id by rememberSaveable { mutableStateOf(taskId) }
    // Holds the task as last read from storage, or null for a task not yet saved. Whether it is
    // set decides whether the delete button shows.
    var loaded by remember { mutableStateOf<Task?>(null) }
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var startAt by remember { mutableStateOf<Long?>(null) }
    var dueAt by remember { mutableStateOf<Long?>(null) }
    var priority by remember { mutableStateOf(Priority.ZWYKLE) }
    var status by remember { mutableStateOf(TaskStatus.DO_ZROBIENIA) }
    // A new task starts with the rules picked out by Task's default reminder list.
    var rules by remember { mutableStateOf(rulesOf(Task(title = "").reminders)) }
    // Empty text means the reminder hour from the settings is used. Any text parseTime rejects is
    // saved the same way.
    var reminderTime by remember { mutableStateOf("") }
    // Which date the picker sets: true = start, false = deadline, null = closed.
    var pickingStart by remember { mutableStateOf<Boolean?>(null) }
    var showDepPicker by remember { mutableStateOf(false) }

    // The effect is keyed on the taskId argument but reads id. After recreation, the saved id of a
    // task created here is read again, while a save within the same composition does not rerun
    // this. Nothing is filled when there is no id yet.
    LaunchedEffect(taskId) {
        val t = id?.let { taskVm.taskOnce(it) } ?: return@LaunchedEffect
        loaded = t
        title = t.title
        description = t.description
        startAt = t.startAt
        dueAt = t.dueAt
        priority = t.priority
        status = t.status
        rules = rulesOf(t.reminders)
        // Hour 7 with minute 5 becomes "07:05"; a null hour leaves the field empty, which means
        // the settings time is used.
        reminderTime = t.reminderHour?.let { "%02d:%02d".format(it, t.reminderMinute) } ?: ""
    }

    // The picker's result carries only the Uri: the stage it belongs to waits in pendingStageId
    // (-1 = the task itself).
    val pendingStageId = remember { mutableStateOf(-1L) }
    // OpenDocument takes the MIME type list and hands back a Uri, or null when the pick is
    // cancelled.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val tid = id
        // A cancelled pick, or a task that has no id yet, adds nothing.
        if (uri != null && tid != null) {
            if (pendingStageId.value >= 0) taskVm.addStageAttachment(tid, pendingStageId.value, uri)
            else taskVm.addAttachment(tid, uri)
        }
        // This is reset in every case, so a stage id left behind by a cancelled stage pick cannot
        // redirect the next task-level file.
        pendingStageId.value = -1
    }

    // Runs the save as a coroutine; the button enables it only while the title is not blank.
    fun save() = scope.launch {
        // An unparsable time gives reminderHour null and reminderMinute 0, so "25:00" saves as no
        // hour.
        val time = parseTime(reminderTime)
        // Copying the loaded task lets fields this screen does not edit keep their stored values,
        // and a first save starts from Task's defaults. The title is trimmed but the description
        // is not.
        val task = (loaded ?: Task(title = "")).copy(
            title = title.trim(), description = description, startAt = startAt, dueAt = dueAt,
            priority = priority, status = status, reminders = rules.serializeRules(),
            reminderHour = time?.first, reminderMinute = time?.second ?: 0,
        )
        val newId = taskVm.saveTaskReturningId(task)
        // Setting id switches the title to editing and reveals the sections below the buttons on
        // the next composition.
        id = newId
        // Re-read so the next save carries what this one stored (id, calendar event id).
        loaded = taskVm.taskOnce(newId)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (id == null) "Nowe zadanie" else "Zadanie") },
                navigationIcon = { BackNavigationIcon(onBack) },
            )
        }
    ) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)
        ) {
            OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text("Tytuł") }, singleLine = true)
            OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth(), label = { Text("Opis") }, minLines = 2)
            DateRow("Start", startAt, onPick = { pickingStart = true }, onClear = { startAt = null })
            DateRow("Termin", dueAt, onPick = { pickingStart = false }, onClear = { dueAt = null })

            SectionTitle("Priorytet")
            FlowRow {
                Priority.entries.forEach { p ->
                    FilterChip(selected = priority == p, onClick = { priority = p }, label = { Text(priorityLabel(p)) },
                        modifier = Modifier.padding(end = 6.dp))
                }
            }
            SectionTitle("Status")
            FlowRow {
                TaskStatus.entries.forEach { s ->
                    FilterChip(selected = status == s, onClick = { status = s }, label = { Text(statusLabel(s)) },
                        modifier = Modifier.padding(end = 6.dp))
                }
            }
            SectionTitle("Przypomnienia")
            FlowRow {
                ReminderRule.entries.forEach { r ->
                    FilterChip(selected = r in rules, onClick = { rules = if (r in rules) rules - r else rules + r },
                        label = { Text(r.label) }, modifier = Modifier.padding(end = 6.dp))
                }
            }
            OutlinedTextField(reminderTime, { reminderTime = it }, Modifier.fillMaxWidth(),
                label = { Text("Godzina przypomnień (GG:MM, puste = z ustawień)") }, singleLine = true)

            Spacer(Modifier.height(8.dp))
            Row {
                Button(onClick = { save() }, enabled = title.isNotBlank(), modifier = Modifier.weight(1f)) { Text("Zapisz") }
                // Only a task that was read or saved here can be deleted, and the screen closes
                // right after the delete call.
                loaded?.let { t ->
                    OutlinedButton(onClick = { taskVm.deleteTask(t); onBack() }, modifier = Modifier.padding(start = 8.dp)) {
                        Text("Usuń zadanie")
                    }
                }
            }

            // Everything below needs a stored task, so for a new task the column ends here until
            // the first save gives it an id.
            val tid = id ?: return@Column
            // remember(tid) keeps each flow across recompositions, so collectAsState does not
            // resubscribe on every pass; a different tid builds new flows.
            val stages by remember(tid) { taskVm.stages(tid) }.collectAsState(emptyList())
            val attachments by remember(tid) { taskVm.attachments(tid) }.collectAsState(emptyList())
            val deps by remember(tid) { taskVm.dependencies(tid) }.collectAsState(emptyList())
            // This list resolves the titles of linked tasks and supplies the candidates in the
            // dependency dialog.
            val all by taskVm.allTasks.collectAsState()

            OutlinedButton(onClick = { onSendMsg(tid) }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
                Text("Wyślij wiadomość")
            }

            SectionTitle("Etapy")
            stages.forEach { st ->
                ElevatedCard(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    // Each card gets the shared picker and pendingStageId, so a file picked from a
                    // card lands in that card's stage.
                    with(StageCardContent(st, picker, taskVm, pendingStageId)) { Content() }
                }
            }
            // The new-stage fields are composed only once the task has an id.
            var stageName by remember { mutableStateOf("") }
            var stageDescription by remember { mutableStateOf("") }
            OutlinedTextField(stageName, { stageName = it }, Modifier.fillMaxWidth(), label = { Text("Nazwa etapu") }, singleLine = true)
            OutlinedTextField(stageDescription, { stageDescription = it }, Modifier.fillMaxWidth(), label = { Text("Opis etapu") })
            // sortOrder is the current stage count. With three stages the new one gets 3, which
            // sorts it last when the existing orders run from 0 to 2. Both fields are cleared
            // after the call.
            TextButton(enabled = stageName.isNotBlank(), onClick = {
                taskVm.saveStage(Stage(taskId = tid, name = stageName.trim(), description = stageDescription, sortOrder = stages.size))
                stageName = ""
                stageDescription = ""
            }) { Text("Dodaj etap") }

            HorizontalDivider()
            SectionTitle("Załączniki")
            // Stage attachments are shown in their stage's card.
            attachments.filter { it.stageId == null }.forEach { att ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Unlike the stage cards, this list also shows each file's size, formatted by
                    // formatSize.
                    Text("${attachmentIconLabel(att.mimeType)} ${att.fileName} (${formatSize(att.sizeBytes)})", Modifier.weight(1f))
                    TextButton(onClick = { taskVm.openAttachment(att) }) { Text("Podgląd") }
                    TextButton(onClick = { taskVm.removeAttachment(att) }) { Text("✕") }
                }
            }
            // Resetting to -1 first sends the picked file to the task rather than to a stage left
            // pending.
            TextButton(onClick = { pendingStageId.value = -1; picker.launch(ATTACHMENT_TYPES) }) { Text("＋ Dodaj załącznik") }

            HorizontalDivider()
            SectionTitle("Powiązania")
            // A link whose fromTaskId is this task means this task blocks the other one; otherwise
            // the other one blocks this task. A task missing from allTasks is shown by its id, for
            // example "#12".
            deps.forEach { d ->
                val blocks = d.fromTaskId == tid
                val otherId = if (blocks) d.toTaskId else d.fromTaskId
                val other = all.find { it.id == otherId }?.title ?: "#$otherId"
                Text(if (blocks) "Blokuje: $other" else "Zablokowane przez: $other")
            }
            TextButton(onClick = { showDepPicker = true }) { Text("＋ Blokuje zadanie…") }

            if (showDepPicker) {
                AlertDialog(
                    onDismissRequest = { showDepPicker = false },
                    confirmButton = {},
                    dismissButton = { TextButton(onClick = { showDepPicker = false }) { CancelLabel() } },
                    title = { Text("To zadanie blokuje") },
                    text = {
                        Column(Modifier.verticalScroll(rememberScrollState())) {
                            // Lists every task except this one. Tapping one stores a link from
                            // this task to it, meaning this task blocks it, and closes the dialog,
                            // so the dialog needs no confirm button.
                            all.filter { it.id != tid }.forEach { t ->
                                TextButton(onClick = {
                                    taskVm.addDependency(TaskDependency(fromTaskId = tid, toTaskId = t.id))
                                    showDepPicker = false
                                }) { Text(t.title) }
                            }
                        }
                    }
                )
            }
        }
    }

    // The date dialog sits outside the Scaffold and opens whenever pickingStart is set. The flag
    // decides whether the confirmed value goes to startAt or dueAt, and both confirm and dismiss
    // close the dialog by setting it back to null.
    pickingStart?.let { start ->
        DateTimePickerDialog(onDismiss = { pickingStart = null }, onConfirm = {
            if (start) startAt = it else dueAt = it
            pickingStart = null
        })
    }
}

/**
 * The pick button uses the lowercased label, for example "Ustaw termin". The clear button shows
 * only when a date is set.
 */
@Composable
private fun DateRow(label: String, millis: Long?, onPick: () -> Unit, onClear: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("$label: ${formatDate(millis)}", Modifier.weight(1f))
        TextButton(onClick = onPick) { Text("Ustaw ${label.lowercase()}") }
        if (millis != null) TextButton(onClick = onClear) { Text("✕") }
    }
}

/**
 * Draws a bold section heading with space above and below it.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(text, Modifier.padding(top = 12.dp, bottom = 4.dp), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
}
