package com.fenritra.terminarz.messaging

/** Treść i powiązanie – wspólne dla wszystkich celów wysyłki. */
data class OutgoingMessage(
    val taskId: Long? = null,
    val subject: String = "",
    val body: String,
)
