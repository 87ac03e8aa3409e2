package com.fenritra.terminarz.messaging

/** Podsumowanie dla UI (statusy faktyczne trafiają do logu). */
data class SendReport(
    val queued: Int = 0,
    val handedOff: Int = 0,      // oddane do operatora/na serwer
    val details: List<String> = emptyList(),
)
