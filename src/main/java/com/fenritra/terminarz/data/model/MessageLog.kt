package com.fenritra.terminarz.data.model

/** Rejestr wysłanych/wysyłanych wiadomości. */
data class MessageLog(
    val id: Long = 0,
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
    val info: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
