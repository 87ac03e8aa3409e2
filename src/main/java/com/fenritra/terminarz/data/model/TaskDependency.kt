package com.fenritra.terminarz.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * Directed link from fromTaskId to toTaskId; type is free text defaulting to "BLOKUJE".
 * In the table, taskId is the dependent task (toTaskId) and dependsOnTaskId the blocking one.
 */
@Entity(
    tableName = "task_dependencies",
    primaryKeys = ["taskId", "dependsOnTaskId"],
    foreignKeys = [
        ForeignKey(entity = Task::class, parentColumns = ["id"], childColumns = ["taskId"], onDelete = ForeignKey.CASCADE),
        ForeignKey(entity = Task::class, parentColumns = ["id"], childColumns = ["dependsOnTaskId"], onDelete = ForeignKey.CASCADE),
    ],
    indices = [Index("dependsOnTaskId")],
)
data class TaskDependency(
    @ColumnInfo(name = "dependsOnTaskId") val fromTaskId: Long,
    @ColumnInfo(name = "taskId") val toTaskId: Long,
    val type: String = "BLOKUJE"
)
