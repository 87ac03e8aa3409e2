package com.fenritra.terminarz.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** Książka adresowa — raz wpisana osoba ma telefon i/lub e-mail. */
@Entity(tableName = "recipients")
data class Recipient(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "fullName") val name: String,
    val phone: String? = null,
    val email: String? = null
)
