/*
 * Renders the settings form for SMS sending mode, calendar sync and the app lock, bound to
 * SettingsViewModel. Three StateFlows are collected into Compose state, and each setting change
 * goes back through a view model setter, so the displayed values update only when the view model
 * emits. The automatic SMS mode and calendar sync need permissions, so they pass through
 * activity-result launchers and are stored from the launcher callbacks. The PIN draft stays local
 * until saved.
 */
package com.fenritra.terminarz.ui.screens

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.fenritra.terminarz.data.model.SendMode
import com.fenritra.terminarz.ui.vm.SettingsViewModel

/**
 * Tryb wysyłki SMS (automat SMS / przez aplikację), synchronizacja z kalendarzem i zabezpieczenie (PIN).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(vm: SettingsViewModel, onBack: () -> Unit) {
    // Collecting these makes the screen recompose on each new emission, so the chips and the
    // switch show stored values, not the last tap.
    val smsMode by vm.smsMode.collectAsState()
    val calendarSync by vm.calendarSyncEnabled.collectAsState()
    val lockEnabled by vm.lockEnabled.collectAsState()
    // Sync counts as granted only if both calendar permissions map to true; a denial of either, or
    // a missing key, yields false.
    val calendarPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val allGranted = result[Manifest.permission.WRITE_CALENDAR] == true &&
            result[Manifest.permission.READ_CALENDAR] == true
        // This also runs with false, so a refused request stores the disabled state and the switch
        // falls back to off.
        vm.setCalendarSync(allGranted)
    }
    // AUTOMAT sends through SmsManager, which needs SEND_SMS: the mode is stored only once granted.
    val smsPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> if (granted) vm.setSmsMode(SendMode.AUTOMAT) }
    Scaffold(topBar = { TopAppBar(title = { Text("Ustawienia") }) }) { padding ->
        Column(
            Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            Text("Wysyłka SMS", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(
                "E-mail zawsze wychodzi przez Twojego klienta poczty (z załącznikami). Poniższy tryb dotyczy wyłącznie SMS.",
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The app-assisted mode needs no permission, so it is stored directly on tap.
                FilterChip(
                    selected = smsMode == SendMode.POLAUTOMAT, onClick = { vm.setSmsMode(SendMode.POLAUTOMAT) },
                    label = {
                        Text("Przez aplikację")
                    }
                )
                Spacer(Modifier.width(8.dp))
                // The tap does not set the mode itself: it requests SEND_SMS every time, even when
                // AUTOMAT is already selected, and a denial leaves the current mode unchanged.
                FilterChip(
                    selected = smsMode == SendMode.AUTOMAT, onClick = { smsPermLauncher.launch(Manifest.permission.SEND_SMS) },
                    label = {
                        Text("Automatycznie")
                    }
                )
            }
            // The explanation follows the stored mode, so it switches only after the permission
            // callback has saved AUTOMAT.
            Text(
                if (smsMode == SendMode.AUTOMAT)
                    "Automatycznie: telefon wysyła SMS bezpośrednio, z potwierdzeniem dostarczenia (wymaga zgody na SMS)."
                else "Przez aplikację: otwiera się aplikacja wiadomości do zatwierdzenia.",
                style = MaterialTheme.typography.bodySmall
            )

            Spacer(Modifier.height(20.dp)); HorizontalDivider(); Spacer(Modifier.height(20.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Synchronizuj zadania z kalendarzem urządzenia", Modifier.weight(1f))
                // Turning the switch on does not check it at once; checked stays bound to
                // calendarSync until the permission result is stored. Turning it off skips
                // permissions and writes false directly.
                Switch(checked = calendarSync, onCheckedChange = {
                    if (it) calendarPermLauncher.launch(
                        arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
                    ) else vm.setCalendarSync(false)
                })
            }
            Text(
                "Zadania z terminem trafią do kalendarza telefonu; przy koncie Google zsynchronizują się z Google Calendar automatycznie.",
                style = MaterialTheme.typography.bodySmall
            )

            Spacer(Modifier.height(20.dp)); HorizontalDivider(); Spacer(Modifier.height(20.dp))
            Text("Zabezpieczenie aplikacji", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // The status text follows lockEnabled from the view model, not whether a PIN was just
            // typed.
            Text(
                if (lockEnabled) "Blokada włączona (PIN + biometria). Po ok. 30 s w tle powrót wymaga ponownego logowania."
                else "Blokada wyłączona.",
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(8.dp))
            // The draft is remembered in composition, so it survives recomposition but reaches the
            // view model only through the save button.
            var pin by remember { mutableStateOf("") }
            // Non-digits are stripped and the input is capped at six characters; for example,
            // pasting "12a3456789" leaves "123456".
            OutlinedTextField(
                value = pin, onValueChange = { pin = it.filter { c -> c.isDigit() }.take(6) },
                label = { Text("Nowy PIN (4–6 cyfr)") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth()
            )
            // The button is enabled only for 4 to 6 digits, so a three-digit draft cannot be
            // saved. After setPin the field is cleared, so the entered PIN does not stay on
            // screen.
            Button(onClick = { vm.setPin(pin); pin = "" }, enabled = pin.length in 4..6, modifier = Modifier.fillMaxWidth()) {
                Text("Zapisz PIN")
            }
            // Disabling is offered only while lockEnabled is true; the button disappears once the
            // flow emits false.
            if (lockEnabled) {
                OutlinedButton(onClick = { vm.setLockEnabled(false) }, modifier = Modifier.fillMaxWidth()) { Text("Wyłącz blokadę") }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
