/*
 * Shows a searchable list of tasks, filtered by tab, inside a scaffold with a top bar and an add
 * button. The selected tab is kept in local remembered state, while the query text is read from
 * the view model and written back to it. The WSZYSTKIE tab takes its list from vm.searchResults.
 * Every other tab gets a pair from a TaskViewModel range function and collects vm.tasksInRange for
 * it. Each task is drawn as a TaskRow, and a tap on it reports the task id through onOpenTask.
 */
package com.fenritra.terminarz.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fenritra.terminarz.data.model.Task
import com.fenritra.terminarz.ui.vm.TaskViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TaskListScreen(
    vm: TaskViewModel,
    onOpenTask: (Long) -> Unit,
    onNewTask: () -> Unit,
    onOpenGantt: () -> Unit
) {
    // Starts on DZIS each time this composable enters composition, because plain remember does not
    // survive configuration changes.
    var tab by remember { mutableStateOf(TimeTab.DZIS) }
    val q by vm.query.collectAsState()

    // Only the branch for the current tab collects a flow, so switching tabs changes which flow
    // feeds the list.
    val itemsLive: List<Task> = when (tab) {
        TimeTab.WSZYSTKIE -> vm.searchResults.collectAsState().value
        else -> {
            // The fallback reuses the DZIS range so the when is exhaustive; WSZYSTKIE never
            // reaches it because the outer when already handles that tab.
            val range = when (tab) {
                TimeTab.DZIS -> TaskViewModel.rangeToday()
                TimeTab.JUTRO -> TaskViewModel.rangeTomorrow()
                TimeTab.TYDZIEN -> TaskViewModel.rangeWeek()
                TimeTab.MIESIAC -> TaskViewModel.rangeMonth()
                else -> TaskViewModel.rangeToday()
            }
            // The pair's first and second values are passed as the range bounds. Until the flow
            // emits, emptyList() is used, so the empty-state text can appear briefly.
            vm.tasksInRange(range.first, range.second).collectAsState(emptyList()).value
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Terminarz") },
                actions = {
                    IconButton(onClick = onOpenGantt) { Text("Gantt") }
                }
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = onNewTask) {
                Icon(Icons.Default.Add, contentDescription = "Nowe zadanie")
            }
        }
    ) { pad ->
        Column(modifier = Modifier.padding(pad).fillMaxSize()) {
            OutlinedTextField(
                value = q,
                onValueChange = {
                    vm.query.value = it
                    if (it.isNotBlank()) tab = TimeTab.WSZYSTKIE
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                label = { Text("Szukaj") },
                singleLine = true
            )

            ScrollableTabRow(
                selectedTabIndex = tab.ordinal,
                edgePadding = 8.dp,
                tabs = {
                    TimeTab.entries.forEach { t ->
                        Tab(
                            selected = tab == t,
                            onClick = { tab = t },
                            text = { Text(t.label) }
                        )
                    }
                }
            )

            // This branch is reached both when a tab has no matching tasks and before a range flow
            // has produced its first list.
            if (itemsLive.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Brak zadań w tym widoku", style = MaterialTheme.typography.bodyLarge)
                }
            } else {
                LazyColumn(Modifier.fillMaxSize()) {
                    // Task ids are used as item keys, which lets rows keep their state while the
                    // list changes; LazyColumn requires every key to be unique.
                    items(itemsLive, key = { it.id }) { t ->
                        TaskRow(t, onClick = { onOpenTask(t.id) })
                    }
                }
            }
        }
    }
}

@Composable
private fun TaskRow(task: Task, onClick: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                task.title,
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium
            )
            // The chip reuses the row's onClick, so tapping it opens the task just as tapping the
            // row does.
            AssistChip(onClick = onClick, label = { Text(statusLabel(task.status)) })
        }
        Spacer(Modifier.height(4.dp))
        Text(formatDate(task.dueAt), style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(4.dp))
        Text(priorityLabel(task.priority), style = MaterialTheme.typography.labelSmall)
    }
}
