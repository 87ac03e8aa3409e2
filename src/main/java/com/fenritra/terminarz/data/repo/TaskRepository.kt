/*
 * Wraps TaskDao and MessageDao for tasks, stages, dependencies, attachments, recipients and
 * message logs. Observer methods return the DAO's Flows, so callers are re-notified when the
 * tables change, and suspend methods forward single reads and writes. Only three methods add
 * logic: saveTask stamps updatedAt and settles the returned id, observePlannedMonths drops null
 * months, and deleteAttachment also removes the attachment's file. There is no caching or shared
 * state beyond the two DAOs.
 */
package com.fenritra.terminarz.data.repo

import com.fenritra.terminarz.data.db.MessageDao
import com.fenritra.terminarz.data.db.TaskDao
import com.fenritra.terminarz.data.model.Attachment
import com.fenritra.terminarz.data.model.MessageLog
import com.fenritra.terminarz.data.model.Recipient
import com.fenritra.terminarz.data.model.Stage
import com.fenritra.terminarz.data.model.Task
import com.fenritra.terminarz.data.model.TaskDependency
import com.fenritra.terminarz.data.model.TaskStatus
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class TaskRepository(
    private val taskDao: TaskDao,
    private val messageDao: MessageDao,
) {
    // --- zadania ---
    fun observeAll(): Flow<List<Task>> = taskDao.observeAll()
    fun observeInRange(from: Long, to: Long): Flow<List<Task>> = taskDao.observeInRange(from, to)
    fun search(q: String): Flow<List<Task>> = taskDao.search(q)
    fun observeByStatus(status: TaskStatus): Flow<List<Task>> = taskDao.observeByStatus(status)
    fun observeWaitingRoom(): Flow<List<Task>> = taskDao.observeWaitingRoom()
    /**
     * The month string is passed to the DAO unchanged, so it must match the format
     * observePlannedMonths emits.
     */
    fun observeByPlannedMonth(month: String): Flow<List<Task>> = taskDao.observeByPlannedMonth(month)
    /**
     * Null entries from the DAO's month list are removed inside the Flow, so every emitted list
     * holds only non-null month strings.
     */
    fun observePlannedMonths(): Flow<List<String>> = taskDao.observePlannedMonths().map { it.filterNotNull() }
    fun observeStages(taskId: Long): Flow<List<Stage>> = taskDao.observeStages(taskId)
    /**
     * A one-shot read for callers that need the current stages once rather than a live Flow.
     */
    suspend fun stagesOnce(taskId: Long): List<Stage> = taskDao.getStages(taskId)
    fun observeDependencies(taskId: Long): Flow<List<TaskDependency>> = taskDao.observeDependencies(taskId)
    fun observeAllDependencies(): Flow<List<TaskDependency>> = taskDao.observeAllDependencies()

    /**
     * Gives null when no task has this id.
     */
    suspend fun getTask(id: Long): Task? = taskDao.getById(id)

    /**
     * Every save overwrites updatedAt with the current wall-clock milliseconds, whatever value the
     * caller set. Returns the task's id: the new row id, or the given id when an existing row was
     * updated (the DAO's upsert gives -1 then).
     */
    suspend fun saveTask(task: Task): Long =
        taskDao.upsert(task.copy(updatedAt = System.currentTimeMillis())).let { if (it == -1L) task.id else it }

    /**
     * Only the task row is passed to the DAO here, and no attachment files are deleted by this
     * method.
     */
    suspend fun deleteTask(task: Task) = taskDao.delete(task)

    suspend fun saveStage(stage: Stage): Long = taskDao.upsertStage(stage)
    suspend fun deleteStage(stage: Stage) = taskDao.deleteStage(stage)

    /**
     * Goes through the DAO's upsert, so adding a dependency that already exists writes the row
     * again instead of making a second one.
     */
    suspend fun addDependency(dep: TaskDependency) = taskDao.upsertDependency(dep)
    suspend fun removeDependency(dep: TaskDependency) = taskDao.deleteDependency(dep)

    // --- załączniki ---
    fun observeAttachments(taskId: Long): Flow<List<Attachment>> = taskDao.observeAttachments(taskId)
    fun observeStageAttachments(stageId: Long): Flow<List<Attachment>> = taskDao.observeStageAttachments(stageId)
    /**
     * Unlike observeAttachments, this returns one snapshot list rather than a Flow.
     */
    suspend fun allAttachmentsForTask(taskId: Long): List<Attachment> = taskDao.allAttachmentsForTask(taskId)

    /** Zapisuje załącznik (plik powinien być już skopiowany). */
    suspend fun addAttachment(attachment: Attachment): Long = taskDao.upsertAttachment(attachment)

    /** Usuwa załącznik i plik z dysku. */
    suspend fun deleteAttachment(attachment: Attachment) {
        // The row is removed first, so a failed file delete afterwards cannot bring the row back.
        taskDao.deleteAttachment(attachment)
        // runCatching swallows any exception from the file delete, and File.delete only returns
        // false for a missing file, so the caller sees no error either way.
        runCatching { File(attachment.localPath).delete() }
    }

    // --- odbiorcy / dziennik ---
    fun observeRecipients(): Flow<List<Recipient>> = messageDao.observeRecipients()
    suspend fun saveRecipient(recipient: Recipient): Long = messageDao.upsertRecipient(recipient)
    suspend fun deleteRecipient(recipient: Recipient) = messageDao.deleteRecipient(recipient)

    fun observeLogs(): Flow<List<MessageLog>> = messageDao.observeLogs()
    fun observeLogsForTask(taskId: Long): Flow<List<MessageLog>> = messageDao.observeLogsForTask(taskId)
    suspend fun deleteLog(log: MessageLog) = messageDao.deleteLog(log)
    /**
     * Removes every message log row, not only the logs of one task.
     */
    suspend fun clearLogs() = messageDao.clearLogs()
}
