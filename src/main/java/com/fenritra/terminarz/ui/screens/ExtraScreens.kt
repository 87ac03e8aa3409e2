/*
 * Renders three task-related screens: a Kanban board of tasks grouped by status, a statistics
 * summary computed from the full task list, and a log of sent messages with a channel filter. Each
 * screen collects flows from TaskViewModel or MessageViewModel into Compose state, so it
 * recomposes whenever those flows emit. User actions go back to the view models: status changes
 * and deletions from the board, clearing from the log. Destructive actions are first staged in
 * remembered local state. They run only after a confirming AlertDialog, which then resets that
 * state to its idle value.
 */
package com.fenritra.terminarz.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.fenritra.terminarz.data.model.Channel
import com.fenritra.terminarz.data.model.Task
import com.fenritra.terminarz.data.model.TaskStatus
import com.fenritra.terminarz.ui.vm.MessageViewModel
import com.fenritra.terminarz.ui.vm.TaskViewModel

/**
 * Ekran Kanban - jedna kolumna na kazdy status zadania, przewijane poziomo.
 */
@Composable
fun KanbanScreen(vm: TaskViewModel, onOpenTask: (Long) -> Unit) {
    // Column order follows the declaration order of TaskStatus, so the first entry is the leftmost
    // column. The move buttons follow the same order.
    val columns = TaskStatus.entries
    // Task waiting for delete confirmation; null means no dialog is shown. Setting it from any
    // card opens the dialog drawn after the board.
    val toDelete = remember { mutableStateOf<Task?>(null) }

    // Kolumny maja stala szerokosc; gdy nie mieszcza sie na ekranie,
    // wiersz przewija sie poziomo.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 8.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // colIdx is the position of status in columns. Each card's move buttons capture it to find
        // the neighbouring status.
        columns.forEachIndexed { colIdx, status ->
            val tasks = vm.tasksByStatus(status).collectAsState(initial = emptyList())
            val accent = statusColor(status)
            Column(
                modifier = Modifier
                    .width(268.dp)
                    .padding(horizontal = 6.dp, vertical = 0.dp)
            ) {
                // Kolorowy naglowek kolumny z nazwa statusu i liczba zadan.
                Surface(
                    color = accent,
                    shape = MaterialTheme.shapes.small
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(statusLabel(status),
                            modifier = Modifier.weight(1f),
                            fontWeight = FontWeight.Bold,
                            color = Color.White)
                        Surface(color = Color.White.copy(alpha = 0.25f),
                            shape = MaterialTheme.shapes.small) {
                            KanbanCountBadge(tasks)
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                // Collection starts from an empty list, so every column briefly shows this
                // placeholder until its flow emits for the first time.
                if (tasks.value.isEmpty()) {
                    Text("Brak zadań", modifier = Modifier.padding(8.dp),
                        style = MaterialTheme.typography.bodySmall)
                }
                tasks.value.forEach { t ->
                    ElevatedCard(modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp)) {
                        Column(Modifier.padding(12.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Kolorowa kropka priorytetu.
                                Box(modifier = Modifier
                                    .size(10.dp)
                                    .background(priorityColor(t.priority), CircleShape))
                                Spacer(Modifier.width(8.dp))
                                Text(t.title,
                                    modifier = Modifier.weight(1f),
                                    fontWeight = FontWeight.SemiBold,
                                    maxLines = 2)
                            }
                            Spacer(Modifier.height(4.dp))
                            Text("${priorityLabel(t.priority)} • termin ${formatDate(t.dueAt)}",
                                style = MaterialTheme.typography.labelSmall)
                            // Przyciski przeniesienia do sasiedniej kolumny,
                            // usuniecia i otwarcia zadania.
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Enabled only when colIdx > 0, so columns[colIdx - 1] is never
                                // read for the first column. For example, a card in the column at
                                // index 2 moves to the status at index 1.
                                IconButton(onClick = { vm.setStatus(t, columns[colIdx - 1]) },
                                    enabled = colIdx > 0) {
                                    MoveLeftIcon()
                                }
                                // Mirror of the left button. It is disabled in the last column,
                                // where colIdx + 1 would equal columns.size and fall outside the
                                // list.
                                IconButton(onClick = { vm.setStatus(t, columns[colIdx + 1]) },
                                    enabled = colIdx < columns.size - 1) {
                                    MoveRightIcon()
                                }
                                // Usuniecie wymaga potwierdzenia w oknie dialogowym.
                                IconButton(onClick = { toDelete.value = t }) {
                                    DeleteIcon()
                                }
                                Spacer(Modifier.weight(1f))
                                // Only the task id is passed out; what opening a task does is
                                // decided by the caller's onOpenTask.
                                TextButton(onClick = { onOpenTask(t.id) }) {
                                    OpenTaskLabel()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Potwierdzenie usuniecia zadania.
    toDelete.value?.let { tsk ->
        AlertDialog(
            onDismissRequest = { toDelete.value = null },
            title = { DeleteDialogTitle() },
            text = { Text("Zadanie „${tsk.title}” zostanie trwale usunięte (wraz z etapami i załącznikami).") },
            confirmButton = {
                TextButton(onClick = { vm.deleteTask(tsk); toDelete.value = null }) {
                    // The deletion runs first, then the state is cleared, which removes the dialog
                    // on the next recomposition. Cancel or dismissing the dialog clears the state
                    // without deleting.
                    DeleteConfirmLabel()
                }
            },
            dismissButton = { TextButton(onClick = { toDelete.value = null }) { CancelLabel() } })
    }
}

/** Prosta statystyka zadan. */
@Composable
fun StatsScreen(vm: TaskViewModel) {
    // allTasks to StateFlow, wiec collectAsState nie potrzebuje wartosci poczatkowej.
    val all = vm.allTasks.collectAsState()
    // All counts are recalculated from the whole list on every recomposition triggered by
    // allTasks.
    val done = all.value.count { it.status == TaskStatus.ZROBIONE }
    // A task is overdue only if it is not done and its due time is in the past. A null dueAt
    // becomes Long.MAX_VALUE, which is never below the current time, so tasks without a deadline
    // never count. The clock is read while composing, so the number changes only when the screen
    // recomposes.
    val overdue = all.value.count { (it.status != TaskStatus.ZROBIONE) &&
            (it.dueAt ?: Long.MAX_VALUE) < System.currentTimeMillis() }
    val inProgress = all.value.count { it.status == TaskStatus.W_TRAKCIE }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        Text("Statystyki", style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        StatCard("Wszystkie zadania", all.value.size.toString())
        StatCard("Ukończone", done.toString())
        StatCard("W trakcie", inProgress.toString())
        StatCard("Zaległe", overdue.toString())
        // Integer arithmetic truncates: with 3 of 8 tasks done, 3 * 100 / 8 gives 37, shown as
        // "37%". An empty list shows a dash instead, so coerceAtLeast(1) only adds a second guard
        // against dividing by zero.
        StatCard("Ukończone (%)",
            if (all.value.isEmpty()) "—"
            else "${(done * 100 / all.value.size.coerceAtLeast(1))}%")
        Spacer(Modifier.height(12.dp))
        Text("Rozkład wg statusu", fontWeight = FontWeight.Bold)
        // One line per status in enum order, including statuses with zero tasks. Each task has a
        // single status field, so these counts add up to the total shown above.
        TaskStatus.entries.forEach { s ->
            val c = all.value.count { it.status == s }
            Text("${statusLabel(s)}: $c")
        }
    }
}

/**
 * The label takes all remaining width through weight(1f), which pushes the bold value to the right
 * edge of the card.
 */
@Composable
private fun StatCard(label: String, value: String) {
    ElevatedCard(modifier = Modifier
        .fillMaxWidth()
        .padding(vertical = 6.dp)) {
        Row(modifier = Modifier.padding(16.dp)) {
            Text(label, modifier = Modifier.weight(1f))
            Text(value, style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Ekran dziennika wysylek komunikatow. Pokazuje wpisy MessageLog
 * z filtrem kanalow i opcja czyszczenia dziennika.
 */

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessageLogScreen(vm: MessageViewModel, onBack: () -> Unit) {
    // logs is collected without an initial value, which Compose allows only for a StateFlow; its
    // current list is used from the first frame.
    val logs = vm.logs.collectAsState()
    // null = wszystkie kanaly; EMAIL/SMS = filtr wg kanalu.
    val filter = remember { mutableStateOf<Channel?>(null) }
    val confirmClear = remember { mutableStateOf(false) }

    // Filtering is redone on each recomposition. With EMAIL selected, only entries whose channel
    // equals Channel.EMAIL remain.
    val shown = if (filter.value == null) logs.value
    else logs.value.filter { it.channel == filter.value }

    // The clear action's enabled check uses the full log, not the filtered list. It therefore
    // stays active even when the current filter shows nothing, and vm.clearLogs() is called
    // without any channel.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { MessageLogTitle() },
                navigationIcon = { BackNavigationIcon(onBack) },
                actions = {
                    IconButton(onClick = { confirmClear.value = true },
                        enabled = logs.value.isNotEmpty()) {
                        ClearAllIcon()
                    }
                }
            )
        }
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // Filtr wg kanalu.
            Row(modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Exactly one chip is selected at a time, because each compares the same filter
                // value against a different option.
                FilterChip(selected = filter.value == null, onClick = { filter.value = null },
                    label = { AllFilterLabel() })
                FilterChip(selected = filter.value == Channel.EMAIL, onClick = { filter.value = Channel.EMAIL },
                    label = { EmailFilterLabel() })
                FilterChip(selected = filter.value == Channel.SMS, onClick = { filter.value = Channel.SMS },
                    label = { SmsFilterLabel() })
            }
            HorizontalDivider()
            // The same message appears when the log is empty and when the selected channel has no
            // entries.
            if (shown.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Brak wpisów w dzienniku.")
                }
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Items are keyed by id so rows keep their state when the list changes.
                    // LazyColumn requires these keys to be unique and throws on duplicate ids.
                    items(shown, key = { it.id }) { log ->
                        MessageLogItem(log, vm)
                    }
                }
            }
        }
    }

    // Confirming calls clearLogs before resetting the flag. Confirm, Cancel and dismissing outside
    // the dialog all close it, but only confirm clears the log.
    if (confirmClear.value) {
        AlertDialog(
            onDismissRequest = { confirmClear.value = false },
            title = { ClearLogsDialogTitle() },
            text = { ClearLogsDialogText() },
            confirmButton = {
                TextButton(onClick = { vm.clearLogs(); confirmClear.value = false }) {
                    ClearConfirmLabel()
                }
            },
            dismissButton = { TextButton(onClick = { confirmClear.value = false }) { CancelLabel() } }
        )
    }
}
