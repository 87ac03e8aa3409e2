/*
 * Room access to the message_log and recipients tables. Each observe query returns a Flow that
 * emits again whenever its table changes, and logs come newest attempt first. Writes and one-off
 * reads are suspend functions.
 */
package com.fenritra.terminarz.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.fenritra.terminarz.data.model.MessageLog
import com.fenritra.terminarz.data.model.MessageStatus
import com.fenritra.terminarz.data.model.Recipient
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    @Insert
    suspend fun insertLog(log: MessageLog): Long

    /**
     * The sentAt default takes the time of this call and is written for every status, failures
     * included. sentAt therefore holds the time of the last status change, not only of a
     * successful send.
     */
    @Query("UPDATE message_log SET status = :status, errorInfo = :info, sentAt = :ts WHERE id = :id")
    suspend fun updateStatus(id: Long, status: MessageStatus, info: String?, ts: Long = System.currentTimeMillis())

    @Query("SELECT * FROM message_log ORDER BY attemptedAt DESC")
    fun observeLogs(): Flow<List<MessageLog>>

    @Query("SELECT * FROM message_log WHERE taskId = :taskId ORDER BY attemptedAt DESC")
    fun observeLogsForTask(taskId: Long): Flow<List<MessageLog>>

    @Query("SELECT * FROM message_log WHERE id = :id")
    suspend fun getLog(id: Long): MessageLog?

    @Delete
    suspend fun deleteLog(log: MessageLog)

    /**
     * This deletes every log row for every task at once.
     */
    @Query("DELETE FROM message_log")
    suspend fun clearLogs()

    // --- Odbiorcy (recipients) ---

    @Query("SELECT * FROM recipients ORDER BY fullName ASC")
    fun observeRecipients(): Flow<List<Recipient>>

    /**
     * With REPLACE, a recipient with an existing primary key is deleted and inserted again. The
     * call returns the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRecipient(r: Recipient): Long

    @Delete
    suspend fun deleteRecipient(r: Recipient)
}
