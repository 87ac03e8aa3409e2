package com.fenritra.terminarz.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Zakładka "Więcej": pozostałe widoki aplikacji. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MoreScreen(
    onStatsClick: () -> Unit,
    onMonthplanClick: () -> Unit,
    onGanttClick: () -> Unit,
    onLogsClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onAboutClick: () -> Unit,
) {
    val entries = listOf(
        "Statystyki" to onStatsClick,
        "Plan miesięcy" to onMonthplanClick,
        "Wykres Gantta" to onGanttClick,
        "Dziennik wiadomości" to onLogsClick,
        "Ustawienia" to onSettingsClick,
        "O programie" to onAboutClick,
    )
    Scaffold(topBar = { TopAppBar(title = { Text("Więcej") }) }) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState())) {
            entries.forEach { (label, onClick) ->
                Text(
                    label,
                    modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp),
                    style = MaterialTheme.typography.titleMedium
                )
                HorizontalDivider()
            }
        }
    }
}

/** Ekran "O programie". */
@Composable
fun AboutScreen() {
    Column(Modifier.fillMaxSize().padding(24.dp)) {
        Text("Terminarz", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        Text("Planer zadań z terminami, etapami, załącznikami i zależnościami; widoki listy, Kanban, poczekalni, planu miesięcy, statystyk i wykresu Gantta; powiadomienia e-mail i SMS z dziennikiem, przypomnienia i synchronizacja z kalendarzem.")
    }
}
