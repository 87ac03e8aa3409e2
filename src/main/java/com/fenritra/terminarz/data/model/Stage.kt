package com.fenritra.terminarz.data.model

/**
 * Stage belonging to a task by taskId; weight defaults to 1, progress to 0.
 */
data class Stage(
    val id: Long = 0,
    val taskId: Long,
    val name: String,
    val description: String = "",
    val dueAt: Long? = null,
    val weight: Int = 1,
    val progress: Int = 0
)
