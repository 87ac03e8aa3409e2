/*
 * Groups a subject, separate email and SMS bodies, and an attachment count.
 */
package com.fenritra.terminarz.ui.vm

data class SendDefaults(
    val subject: String,
    val emailBody: String,
    val smsBody: String,
    val attachmentCount: Int,
)
