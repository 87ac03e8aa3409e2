package com.fenritra.terminarz.data.repo

/** Kontakt z telefonu: nazwa oraz pierwszy telefon i e-mail (każde może być puste). */
data class DeviceContact(
    val name: String,
    val phone: String?,
    val email: String?,
)
