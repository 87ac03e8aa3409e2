package com.fenritra.terminarz.data.model

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Załącznik do zadania (lub do konkretnego etapu zadania).
 * W tabeli tylko ścieżka pliku i jego metadane.
 */
@Entity(
    tableName = "attachments",
    foreignKeys = [
        ForeignKey(entity = Task::class, parentColumns = ["id"], childColumns = ["taskId"], onDelete = ForeignKey.CASCADE),
        ForeignKey(entity = Stage::class, parentColumns = ["id"], childColumns = ["stageId"], onDelete = ForeignKey.CASCADE),
    ],
    indices = [Index("taskId"), Index("stageId")],
)
data class Attachment(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val taskId: Long,
    /** Jeśli nie null — załącznik należy do etapu zadania, nie do całego zadania. */
    val stageId: Long? = null,
    /** Oryginalna nazwa pliku */
    val fileName: String,
    val mimeType: String,
    /** Ścieżka do pliku */
    val localPath: String,
    val sizeBytes: Long,
    val addedAt: Long = System.currentTimeMillis()
)
