/*
 * Room queries for tasks and the rows linked to them: stages, dependencies and attachments. Reads
 * meant for live screens return Flows that emit again when the queried tables change. Reads and
 * writes used once are suspend functions. Tasks are written with an in-place upsert, while stages
 * and attachments use REPLACE and dependencies use IGNORE. Most task lists sort by deadline
 * ascending.
 */
package com.fenritra.terminarz.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Upsert
import com.fenritra.terminarz.data.model.Attachment
import com.fenritra.terminarz.data.model.Stage
import com.fenritra.terminarz.data.model.Task
import com.fenritra.terminarz.data.model.TaskDependency
import com.fenritra.terminarz.data.model.TaskStatus
import kotlinx.coroutines.flow.Flow

@Dao
interface TaskDao {
    /**
     * SQLite orders NULL lowest, so tasks without a deadline come before every dated task.
     */
    @Query("SELECT * FROM tasks ORDER BY deadline ASC")
    fun observeAll(): Flow<List<Task>>

    /** Zadania z deadlinem w podanym przedziale [from, to). */
    @Query("SELECT * FROM tasks WHERE deadline >= :from AND deadline < :to ORDER BY deadline ASC")
    fun observeInRange(from: Long, to: Long): Flow<List<Task>>

    /** Zadania o danym statusie. */
    @Query("SELECT * FROM tasks WHERE status = :status ORDER BY deadline ASC")
    fun observeByStatus(status: TaskStatus): Flow<List<Task>>

    /** Zadania na dany miesiac planowania ("YYYY-MM"), posortowane malejaco wedlug zdarzenia. */
    @Query("SELECT * FROM tasks WHERE plannedMonth = :month ORDER BY eventDate DESC, deadline ASC")
    fun observeByPlannedMonth(month: String): Flow<List<Task>>

    /** Istniejace miesiace planowania (malejaco). */
    @Query("SELECT DISTINCT plannedMonth FROM tasks WHERE plannedMonth IS NOT NULL ORDER BY plannedMonth DESC")
    fun observePlannedMonths(): Flow<List<String?>>

    /** Wszystkie powiazania zadan. */
    @Query("SELECT * FROM task_dependencies")
    fun observeAllDependencies(): Flow<List<TaskDependency>>

    /** Zadania bez deadline'u i bez przypisanych etapow. */
    @Query(
        """SELECT * FROM tasks
           WHERE deadline IS NULL
             AND NOT EXISTS (SELECT 1 FROM stages s WHERE s.taskId = tasks.id)
           ORDER BY createdAt DESC"""
    )
    /**
     * The Flow watches both tasks and stages, so adding a deadline or a first stage drops the task
     * from this list at once. The newest created tasks appear first.
     */
    fun observeWaitingRoom(): Flow<List<Task>>

    @Query("SELECT * FROM tasks WHERE id = :id")
    suspend fun getById(id: Long): Task?

    /**
     * An update in place, not REPLACE: a replaced row would take its stages, attachments and
     * dependencies with it through their ON DELETE CASCADE keys.
     */
    @Upsert
    suspend fun upsert(task: Task): Long

    /**
     * Attachment rows that point to this task are deleted with it through ON DELETE CASCADE on
     * taskId.
     */
    @Delete
    suspend fun delete(task: Task)

    @Query(
        """SELECT * FROM tasks
           WHERE title LIKE :q OR description LIKE :q
           OR projectName LIKE :q OR niklasCode LIKE :q OR participants LIKE :q
           ORDER BY deadline ASC"""
    )
    /**
     * The argument goes into LIKE unchanged, so the caller must add the % wildcards. A bare word
     * matches only a whole field equal to it, case-insensitive for ASCII. participants is matched
     * as one text column.
     */
    fun search(q: String): Flow<List<Task>>

    // --- Etapy (cykl roczny) ---

    @Query("SELECT * FROM stages WHERE taskId = :taskId ORDER BY year, sortOrder")
    suspend fun getStages(taskId: Long): List<Stage>

    /**
     * Same query and order as getStages: grouped by year, then by sortOrder within each year.
     */
    @Query("SELECT * FROM stages WHERE taskId = :taskId ORDER BY year, sortOrder")
    fun observeStages(taskId: Long): Flow<List<Stage>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertStage(stage: Stage): Long

    @Delete
    suspend fun deleteStage(stage: Stage)

    // --- Powiazania zadan ---

    @Query("SELECT * FROM task_dependencies WHERE taskId = :taskId OR dependsOnTaskId = :taskId")
    fun observeDependencies(taskId: Long): Flow<List<TaskDependency>>

    /**
     * A row that conflicts with an existing one is skipped without error, so adding the same link
     * twice does nothing and reports nothing.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun upsertDependency(dep: TaskDependency)

    @Delete
    suspend fun deleteDependency(dep: TaskDependency)

    // --- Zalaczniki ---

    @Query("SELECT * FROM attachments WHERE taskId = :taskId ORDER BY addedAt DESC")
    fun observeAttachments(taskId: Long): Flow<List<Attachment>>

    /**
     * Unordered, and filtered only by taskId. It therefore also returns attachments that belong to
     * the task's stages.
     */
    @Query("SELECT * FROM attachments WHERE taskId = :taskId")
    suspend fun allAttachmentsForTask(taskId: Long): List<Attachment>

    /**
     * Task-level attachments have a NULL stageId and never appear here.
     */
    @Query("SELECT * FROM attachments WHERE stageId = :stageId ORDER BY addedAt DESC")
    fun observeStageAttachments(stageId: Long): Flow<List<Attachment>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAttachment(a: Attachment): Long

    @Delete
    suspend fun deleteAttachment(a: Attachment)
}
