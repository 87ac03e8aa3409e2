/*
 * Draws the top of the message form inside a lazy list item: e-mail subject and body fields, an
 * SMS body field and a row of buttons for adding recipients. Each field writes straight into its
 * MutableState, so the caller that owns those states reads the typed text. Recipients are added
 * either through openContacts with the permission launcher or by setting showAddState to true. The
 * hint under the buttons changes with the recipient list.
 */
package com.fenritra.terminarz.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.fenritra.terminarz.data.model.Recipient

/**
 * Keeps only references to state owned by the caller and creates none of its own, so every edit
 * lands in the caller's holders.
 */
private class SendMessageScreenItemContent (
    private val subjectState: MutableState<String>,
    private val emailBodyState: MutableState<String>,
    private val smsBodyState: MutableState<String>,
    private val context: Context,
    private val contactsPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val showContactsState: MutableState<Boolean>,
    private val showAddState: MutableState<Boolean>,
    private val recipientsState: MutableState<List<Recipient>>
    ): @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope
    ) {
        Text("Treść e-mail (pełna)", fontWeight = FontWeight.SemiBold)
        // The setter lambda is remembered with no keys, so it keeps the first subjectState it
        // captured; the two fields below work the same way.
        OutlinedTextField(
            value = subjectState.value, onValueChange = remember {
                { subjectState.value = it }
            }, modifier = Modifier.fillMaxWidth(), label = { Text("Temat e-maila") }, singleLine = true)
        OutlinedTextField(
            value = emailBodyState.value, onValueChange = remember {
                { emailBodyState.value = it }
            }, modifier = Modifier.fillMaxWidth(), label = { Text("Treść e-maila") }, minLines = 5)
        Spacer(Modifier.height(12.dp))
        Text("Treść SMS (krótka)", fontWeight = FontWeight.SemiBold)
        OutlinedTextField(
            value = smsBodyState.value, onValueChange = remember {
                { smsBodyState.value = it }
            }, modifier = Modifier.fillMaxWidth(), label = { Text("Treść wiadomości SMS") }, minLines = 2)
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text("Odbiorcy", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // Keyed on context and the launcher, so a new callback is built when either changes;
            // showContactsState is not a key.
            TextButton(remember(context, contactsPermLauncher) {
                {
                    openContacts(context, contactsPermLauncher, showContactsState)
                }
            }) { Text("Z kontaktów") }
            TextButton(remember { { showAddState.value = true } }) { Text("Dodaj ręcznie") }
        }
        Text(
            "Odbiorcy dodajesz z kontaktów telefonu lub ręcznie — lista jest pusta przy każdym wysyłaniu.",
            style = MaterialTheme.typography.labelSmall
        )
        // Reading value here makes this item redraw when recipients are added or removed; the hint
        // shows only while the list is empty.
        if (recipientsState.value.isEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text("Brak odbiorców. Dodaj kogoś powyżej.", style = MaterialTheme.typography.bodySmall)
        }
    }
}
