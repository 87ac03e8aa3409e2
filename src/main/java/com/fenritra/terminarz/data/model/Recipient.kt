package com.fenritra.terminarz.data.model

/** Książka adresowa — raz wpisana osoba ma telefon i/lub e-mail. */
data class Recipient(
    val id: Long = 0,
    val name: String,
    val phone: String? = null,
    val email: String? = null
)
