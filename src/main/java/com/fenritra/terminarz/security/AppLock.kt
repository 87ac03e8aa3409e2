package com.fenritra.terminarz.security

import java.security.MessageDigest

/** PIN blokady: w ustawieniach zapisany jest tylko skrót SHA-256, nigdy sam PIN. */
object AppLock {
    fun hashPin(pin: String): String =
        MessageDigest.getInstance("SHA-256").digest(pin.toByteArray()).joinToString("") { "%02x".format(it) }

    /** A missing stored hash never matches. */
    fun verify(pin: String, storedHash: String?): Boolean = storedHash != null && hashPin(pin) == storedHash
}
