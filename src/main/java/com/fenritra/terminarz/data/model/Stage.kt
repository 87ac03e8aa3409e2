/*
 * Room entity for one stage of a task, stored in the stages table with its own name, due time,
 * weight, progress, year and sort order.
 */
package com.fenritra.terminarz.data.model

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a task also deletes its stages, and taskId is indexed for that link.
 */
@Entity(
    tableName = "stages",
    foreignKeys = [ForeignKey(entity = Task::class, parentColumns = ["id"], childColumns = ["taskId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("taskId")],
)
data class Stage(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val taskId: Long,
    val name: String,
    val description: String = "",
    val dueAt: Long? = null,
    val weight: Int = 1,
    val progress: Int = 0,
    val year: Int = 0,
    val sortOrder: Int = 0
)
