/*
 * Holds the SMTP connection and sender settings, and reports the setup usable once host, username
 * and sender address are non-blank.
 */
package com.fenritra.terminarz.data.settings

data class SmtpConfig(
    val host: String = "",
    val port: Int = 587,
    val useTls: Boolean = true,
    val username: String = "",
    val password: String = "",
    val fromAddress: String = "",
    val fromName: String = "Terminarz"
) {
    fun isConfigured(): Boolean =
        host.isNotBlank() && username.isNotBlank() && fromAddress.isNotBlank()
}
