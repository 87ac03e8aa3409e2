/*
 * Renders the body of one stage card: a title row with a delete button, the description if it has
 * any text, one row per attachment with preview and remove buttons, and an add-attachment button.
 * Attachments come from a flow the view model returns per stage id, collected as Compose state.
 * Every action goes straight to the view model. The add button writes this stage's id into
 * caller-owned state before launching the picker.
 */
package com.fenritra.terminarz.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fenritra.terminarz.data.model.Stage
import com.fenritra.terminarz.ui.vm.TaskViewModel

/**
 * pendingStageId is shared with the caller and overwritten on each add click, so after several
 * clicks it holds the id of the last stage clicked.
 */
internal class StageCardContent(
    private val stage: Stage,
    private val picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val model: TaskViewModel,
    private val pendingStageId: MutableState<Long>
)  {
    @Composable
    fun ColumnScope.Content() {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stage.name,
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold,
                )
                TextButton(
                    onClick = { model.deleteStage(stage) },
                    content = { Text("🗑") },
                )
            }
            // Empty and whitespace-only descriptions are skipped.
            if (stage.description.isNotBlank()) {
                Text(stage.description, style = MaterialTheme.typography.bodySmall)
            }
            // Attachments of this stage
            val stAtt by remember(stage.id) {
                // Keyed on stage.id, so the flow is built once per stage and kept across
                // recompositions. It starts as an empty list, so no rows show before the first
                // emission.
                model.stageAttachments(stage.id)
            }.collectAsState(initial = emptyList())
            for (att in stAtt) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "${attachmentIconLabel(att.mimeType)} ${att.fileName}",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    TextButton(onClick = { model.openAttachment(att) }, content = { Text("Podgląd") })
                    TextButton(onClick = { model.removeAttachment(att) }, content = { Text("✕") })
                }
            }
            // The id is written before launch, so it is already set when the picker returns a
            // file.
            TextButton(
                onClick = {
                    // Remember which stage the picked file belongs to
                    pendingStageId.value = stage.id
                    picker.launch(ATTACHMENT_TYPES)
                },
                content = { Text("＋ Załącznik") },
            )
        }
    }
}
