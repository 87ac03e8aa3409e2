package com.fenritra.terminarz.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DisplayMode
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimeInput
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Calendar
import java.util.TimeZone

/**
 * Wybór dnia i godziny; [onConfirm] dostaje chwilę w milisekundach (strefa urządzenia).
 * Startuje od dziś, 9:00.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DateTimePickerDialog(onDismiss: () -> Unit, onConfirm: (Long) -> Unit) {
    // The date picker works on UTC midnights, so today's local date is handed over as one.
    val today = Calendar.getInstance()
    val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
        clear()
        set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH))
    }
    val dateState = rememberDatePickerState(initialSelectedDateMillis = utc.timeInMillis, initialDisplayMode = DisplayMode.Input)
    val timeState = rememberTimePickerState(initialHour = 9, initialMinute = 0, is24Hour = true)
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(enabled = dateState.selectedDateMillis != null, onClick = {
                utc.timeInMillis = dateState.selectedDateMillis!!
                val local = Calendar.getInstance().apply {
                    clear()
                    set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH), timeState.hour, timeState.minute)
                }
                onConfirm(local.timeInMillis)
            }) { Text("OK") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Anuluj") } }
    ) {
        Column(Modifier.verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally) {
            DatePicker(state = dateState)
            TimeInput(state = timeState, modifier = Modifier.padding(16.dp))
        }
    }
}

/** Wybór miesiąca planowania spośród najbliższych; [onConfirm] dostaje klucz "yyyy-MM". */
@Composable
fun MonthPickerDialog(onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Anuluj") } },
        title = { Text("Przypisz do miesiąca") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                upcomingMonths().forEach { (key, label) ->
                    TextButton(onClick = { onConfirm(key) }) { Text(label) }
                }
            }
        }
    )
}
