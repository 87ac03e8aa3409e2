package com.fenritra.terminarz.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fenritra.terminarz.data.model.Task

/** Liczba zadań w kolumnie Kanban, na kolorowym nagłówku. */
@Composable
fun KanbanCountBadge(tasks: State<List<Task>>) {
    Text(
        tasks.value.size.toString(),
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        color = Color.White,
        fontWeight = FontWeight.Bold
    )
}

@Composable
fun MoveLeftIcon() = Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Przenieś w lewo")

@Composable
fun MoveRightIcon() = Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = "Przenieś w prawo")

@Composable
fun DeleteIcon() = Icon(Icons.Default.Delete, contentDescription = "Usuń")

@Composable
fun OpenTaskLabel() = Text("Otwórz")

@Composable
fun DeleteDialogTitle() = Text("Usunąć zadanie?")

@Composable
fun DeleteConfirmLabel() = Text("Usuń")

@Composable
fun CancelLabel() = Text("Anuluj")
