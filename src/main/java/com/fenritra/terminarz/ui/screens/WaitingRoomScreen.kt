/*
 * Two task screens driven by TaskViewModel state flows: a waiting room and a month plan. The
 * waiting room collects vm.waitingRoom and offers a quick-add field. Each row can open, delete,
 * date or month-assign its task. The month plan collects vm.allTasks, buckets each task under a
 * month key and renders one section per key. Both screens only read state and forward user actions
 * to the view model. Dialog visibility in the waiting room rests on two remembered nullable task
 * holders.
 */
package com.fenritra.terminarz.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Event
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.fenritra.terminarz.data.model.Task
import com.fenritra.terminarz.ui.vm.TaskViewModel

// --- Poczekalnia ---
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WaitingRoomScreen(vm: TaskViewModel, onOpenTask: (Long) -> Unit, onOpenMonthPlan: () -> Unit) {
    val tasks by vm.waitingRoom.collectAsState()
    // Draft text for quick add, held across recompositions only by remember and cleared after each
    // submit.
    val quick = remember { mutableStateOf("") }
    // A non-null value means the date dialog is open for that task; null hides it. pickMonthFor
    // works the same way for the month dialog, and the two are independent.
    val pickDateFor = remember { mutableStateOf<Task?>(null) }
    val pickMonthFor = remember { mutableStateOf<Task?>(null) }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Poczekalnia") }, actions = { TextButton(onClick = onOpenMonthPlan) { Text("Miesiące") } }) }
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(quick.value, { quick.value = it }, modifier = Modifier.weight(1f), label = { Text("Szybkie dodanie") }, singleLine = true)
                Spacer(Modifier.width(8.dp))
                // The button is disabled for blank input, so quickAdd is reached here only with
                // text that has a non-whitespace character. The text is passed as typed,
                // untrimmed, and the field is reset right after the call.
                FilledIconButton(onClick = { vm.quickAdd(quick.value); quick.value = "" }, enabled = quick.value.isNotBlank()) {
                    Icon(Icons.Default.Add, null)
                }
            }
            Text(
                text = "Zadania bez terminu. Nadaj datę, przypisz do miesiąca lub usuń.",
                modifier = Modifier.padding(horizontal = 12.dp),
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(8.dp))
            // When the list is empty, a centered message replaces the list.
            if (tasks.isEmpty()) Box(Modifier.fillMaxSize(), Alignment.Center) { Text("Poczekalnia jest pusta 🎉") }
            else
                LazyColumn(Modifier.fillMaxSize()) {
                    // Keying rows by task id ties each row's state, such as its chip scroll
                    // position, to its task when the list changes. Lazy list keys must be unique,
                    // so duplicate ids in waitingRoom would throw.
                    items(tasks, key = { it.id }) { t ->
                        WaitingRow(
                            t,
                            onOpen = { onOpenTask(t.id) },
                            onAddDate = { pickDateFor.value = t },
                            onAssignMonth = { pickMonthFor.value = t },
                            onDelete = { vm.deleteTask(t) }
                        )
                    }
                }
        }
    }

    // The dialogs are composed after the Scaffold, so they sit on top of the screen. Confirm hands
    // the picked value and the captured task to assignDate and then closes. Dismiss closes without
    // changing the task.
    pickDateFor.value?.let { t ->
        DateTimePickerDialog(
            onDismiss = { pickDateFor.value = null },
            onConfirm = {
                vm.assignDate(t, it)
                pickDateFor.value = null
            }
        )
    }
    // Same pattern as the date dialog: the month key chosen in MonthPickerDialog goes unchanged to
    // assignMonth, then the holder is cleared.
    pickMonthFor.value?.let { t ->
        MonthPickerDialog(onDismiss = { pickMonthFor.value = null }, onConfirm = { mk ->
            vm.assignMonth(t, mk); pickMonthFor.value = null
        })
    }
}

/**
 * Stateless row: it renders the task and reports each tap through a callback, leaving all changes
 * to the caller.
 */
@Composable
private fun WaitingRow(
    task: Task,
    onOpen: () -> Unit,
    onAddDate: () -> Unit,
    onAssignMonth: () -> Unit,
    onDelete: () -> Unit
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(task.title, Modifier.weight(1f), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            IconButton(onClick = onOpen) { Icon(Icons.Default.Description, null) }
            IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, null) }
        }
        // Horizontal scrolling lets the two chips stay reachable when their combined width exceeds
        // the row.
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            AssistChip(
                onClick = onAddDate, label = { Text("Dodaj datę") },
                leadingIcon = { Icon(Icons.Default.Event, null) }
            )
            Spacer(Modifier.width(8.dp))
            AssistChip(
                onClick = onAssignMonth, label = { Text("Przypisz do miesiąca") },
                leadingIcon = { Icon(Icons.Default.DateRange, null) }
            )
        }
    }
}

// --- Plan miesięcy ---
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MonthPlanScreen(vm: TaskViewModel, onOpenTask: (Long) -> Unit) {
    val all by vm.allTasks.collectAsState()
    // Tasks grouped by month key: from the due date if set, otherwise from the planned month
    val grouped = remember(all) {
        // A task with dueAt is keyed by monthKeyOf(dueAt) even if plannedMonth is also set. A task
        // with neither gets a null key and is dropped by mapNotNull. groupBy keeps the allTasks
        // order inside each group, and toSortedMap orders the groups by the key strings' natural
        // order. The remember(all) block recomputes only when a new list instance arrives.
        all.mapNotNull { t ->
            val key = t.dueAt?.let { monthKeyOf(it) } ?: t.plannedMonth
            key?.let { it to t }
        }.groupBy({ it.first }, { it.second }).toSortedMap()
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Plan miesięcy") }) }
    ) { pad ->
        if (grouped.isEmpty()) {
            Box(Modifier.padding(pad).fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Brak zadań do pokazania.")
            }
        } else {
            LazyColumn(Modifier.padding(pad).fillMaxSize().padding(12.dp)) {
                // Each month becomes a single lazy item, so a whole section composes at once. Map
                // keys are unique, which keeps the item keys valid.
                for ((monthKey, tasks) in grouped) {
                    item(key = monthKey) {
                        MonthSection(monthKey, tasks, vm, onOpenTask)
                    }
                }
            }
        }
    }
}

@Composable
private fun MonthSection(monthKey: String, tasks: List<Task>, vm: TaskViewModel, onOpenTask: (Long) -> Unit) {
    // The header shows the month label followed by the number of tasks grouped under that key.
    Text(
        "${monthLabel(monthKey)}  (${tasks.size})",
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleLarge
    )
    Spacer(Modifier.height(8.dp))
    tasks.forEach { t ->
        OutlinedCard(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(t.title, fontWeight = FontWeight.SemiBold)
                    // Dated tasks show their formatted due date and status. Undated ones appear
                    // here only through plannedMonth and are shown as having no date.
                    val info = if (t.dueAt != null) {
                        "termin ${formatDate(t.dueAt)} • ${statusLabel(t.status)}"
                    } else {
                        "bez daty • ${statusLabel(t.status)}"
                    }
                    Text(info, style = MaterialTheme.typography.labelSmall)
                }
                // Opening passes only the task id to the caller, matching the waiting room's
                // onOpenTask contract.
                TextButton(onClick = { onOpenTask(t.id) }) { Text("Otwórz") }
            }
        }
    }
}
