package com.fenritra.terminarz.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fenritra.terminarz.data.model.Channel
import com.fenritra.terminarz.data.model.MessageLog
import com.fenritra.terminarz.ui.vm.MessageViewModel

/** Jeden wpis dziennika: kanał, adresat, status, informacja, czas i usunięcie. */
@Composable
fun MessageLogItem(log: MessageLog, vm: MessageViewModel) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            val channel = if (log.channel == Channel.SMS) "SMS" else "E-mail"
            val name = if (log.recipientName.isBlank()) "" else " (${log.recipientName})"
            Text("$channel • ${log.target}$name", fontWeight = FontWeight.SemiBold)
            Text(msgStatusLabel(log.status), style = MaterialTheme.typography.bodySmall)
            if (log.info.isNotBlank()) Text(log.info, style = MaterialTheme.typography.bodySmall)
            Text(formatDate(log.updatedAt), style = MaterialTheme.typography.labelSmall)
        }
        IconButton(onClick = { vm.deleteLog(log) }) {
            Icon(Icons.Default.Delete, contentDescription = "Usuń wpis")
        }
    }
    HorizontalDivider()
}

@Composable
fun MessageLogTitle() = Text("Dziennik wiadomości")

@Composable
fun BackNavigationIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Wstecz")
    }
}

@Composable
fun ClearAllIcon() = Icon(Icons.Default.DeleteSweep, contentDescription = "Wyczyść dziennik")

@Composable
fun AllFilterLabel() = Text("Wszystkie")

@Composable
fun EmailFilterLabel() = Text("E-mail")

@Composable
fun SmsFilterLabel() = Text("SMS")

@Composable
fun ClearLogsDialogTitle() = Text("Wyczyścić dziennik?")

@Composable
fun ClearLogsDialogText() = Text("Wszystkie wpisy dziennika zostaną usunięte.")

@Composable
fun ClearConfirmLabel() = Text("Wyczyść")
