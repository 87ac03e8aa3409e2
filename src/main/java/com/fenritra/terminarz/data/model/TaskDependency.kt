package com.fenritra.terminarz.data.model

/**
 * Directed link from fromTaskId to toTaskId; type is free text defaulting to "BLOKUJE".
 */
data class TaskDependency(
    val fromTaskId: Long,
    val toTaskId: Long,
    val type: String = "BLOKUJE"
)
