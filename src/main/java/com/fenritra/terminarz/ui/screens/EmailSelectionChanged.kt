/*
 * Callback for a recipient's e-mail checkbox that stores the new state in the shared selection
 * map.
 */
package com.fenritra.terminarz.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.fenritra.terminarz.data.model.Recipient

private class EmailSelectionChanged (
    private val selections: SnapshotStateMap<Long, Pair<Boolean, Boolean>>,
    private val recipient: Recipient,
    private val sel: Pair<Boolean, Boolean>
): (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // Writes checked as the second flag and keeps sel's first flag, so only the e-mail half
        // changes.
        selections[recipient.id] = sel.first to checked
    }
}
