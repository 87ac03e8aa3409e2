/*
 * Room entity for one row of the tasks table, holding the task's timing, priority, status,
 * progress, color, planned month and reminder settings, plus free-text fields and creation and
 * update times.
 */
package com.fenritra.terminarz.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The dueAt property is stored in the deadline column, and reminders is held as one
 * comma-separated text value; copy() keeps the old updatedAt unless a new value is passed.
 */
@Entity(tableName = "tasks")
data class Task(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val description: String = "",
    val startAt: Long? = null,
    @ColumnInfo(name = "deadline") val dueAt: Long? = null,
    val priority: Priority = Priority.ZWYKLE,
    val status: TaskStatus = TaskStatus.DO_ZROBIENIA,
    val progress: Int = 0,
    val manualProgress: Boolean = false,
    val category: String = "",
    val colorArgb: Long = 0xFF1565C0,
    val plannedMonth: String? = null,
    val googleEventId: String? = null,
    val reminders: String = "60,1440",
    val reminderHour: Int? = null,
    val reminderMinute: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val eventDate: Long? = null,
    val projectName: String = "",
    val niklasCode: String = "",
    val participants: String = ""
)
