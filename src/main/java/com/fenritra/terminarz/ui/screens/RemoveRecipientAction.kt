/*
 * Callback that deletes one recipient from the list state and clears that recipient's checkbox
 * flags.
 */
package com.fenritra.terminarz.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.fenritra.terminarz.data.model.Recipient

private class RemoveRecipientAction (
    private val selections: SnapshotStateMap<Long, Pair<Boolean, Boolean>>,
    private val recipient: Recipient,
    private val recipientsState: MutableState<List<Recipient>>
    ):() -> Unit {
    override fun invoke() {
        // Builds a new list so the state sees a changed value; every recipient with this id is
        // dropped.
        recipientsState.value = recipientsState.value.filterNot { it.id == recipient.id }
        // Drops the flags kept under this id so the map holds no entry for a removed recipient.
        selections.remove(recipient.id)
    }
}
