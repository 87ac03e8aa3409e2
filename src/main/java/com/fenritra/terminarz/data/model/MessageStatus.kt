/*
 * Status values for MessageLog.status; a new entry starts at OCZEKUJE by default.
 */
package com.fenritra.terminarz.data.model

enum class MessageStatus {
    OCZEKUJE,
    PRZEKAZANA,
    WYSLANA,
    DOSTARCZONA,
    BLAD
}
