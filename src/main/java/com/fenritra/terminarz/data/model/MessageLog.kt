package com.fenritra.terminarz.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** Rejestr wysłanych/wysyłanych wiadomości. */
@Entity(tableName = "message_log")
data class MessageLog(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val taskId: Long? = null,
    val channel: Channel,
    /** Numer telefonu lub adres e-mail */
    val target: String,
    /** Nazwa odbiorcy (jeśli znana) */
    val recipientName: String = "",
    val body: String,
    val status: MessageStatus = MessageStatus.OCZEKUJE,
    /** Czy prosiliśmy o potwierdzenie dostarczenia / odczytania */
    val requestReadReceipt: Boolean = false,
    /** Dodatkowa informacja */
    @ColumnInfo(name = "errorInfo") val info: String = "",
    @ColumnInfo(name = "attemptedAt") val createdAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "sentAt") val updatedAt: Long = System.currentTimeMillis()
)
