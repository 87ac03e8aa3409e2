package com.fenritra.terminarz.messaging

/**
 * Deklaracja wysyłki do konkretnego odbiorcy.
 * [viaSms]/[viaEmail] i non-null kontaktu – tylko to, co ma zostać wysłane.
 */
data class TargetSelection(
    val recipientName: String,
    val phone: String? = null,
    val email: String? = null,
    val viaSms: Boolean = false,
    val viaEmail: Boolean = false,
)
