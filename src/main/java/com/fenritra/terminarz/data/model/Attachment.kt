package com.fenritra.terminarz.data.model

/**
 * Załącznik do zadania (lub do konkretnego etapu zadania).
 * W tabeli tylko ścieżka pliku i jego metadane.
 */
data class Attachment(
    val id: Long = 0,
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
