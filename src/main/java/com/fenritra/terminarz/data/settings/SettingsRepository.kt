/*
 * Stores the app's settings in a Preferences DataStore reached through the context's dataStore.
 * Each setting is read as a Flow, which maps every stored snapshot to a typed value with a
 * default. Each setting is written by a suspend setter inside an edit transaction. Reads and
 * writes share the keys in Keys, so renaming a key name makes earlier stored values unreachable
 * and reads fall back to defaults. Every flow maps the same data stream, so a setter's write
 * reaches all collectors on their next emission.
 */
package com.fenritra.terminarz.data.settings

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.fenritra.terminarz.data.model.SendMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SettingsRepository(private val context: Context) {

    private object Keys {
        val SEND_MODE = stringPreferencesKey("send_mode")
        val REQUEST_READ_RECEIPT = booleanPreferencesKey("request_read_receipt")
        val LOCK_ENABLED = booleanPreferencesKey("lock_enabled")
        val PIN_HASH = stringPreferencesKey("pin_hash")
        val CALENDAR_SYNC = booleanPreferencesKey("calendar_sync")
        val REMINDER_HOUR = intPreferencesKey("reminder_hour")
        val REMINDER_MINUTE = intPreferencesKey("reminder_minute")
        val SMTP_HOST = stringPreferencesKey("smtp_host")
        val SMTP_PORT = intPreferencesKey("smtp_port")
        val SMTP_TLS = booleanPreferencesKey("smtp_tls")
        val SMTP_USER = stringPreferencesKey("smtp_user")
        val SMTP_PASS = stringPreferencesKey("smtp_pass")
        val SMTP_FROM = stringPreferencesKey("smtp_from")
        val SMTP_FROM_NAME = stringPreferencesKey("smtp_from_name")
    }

    // Unknown or missing stored values fall back to POLAUTOMAT
    val sendMode: Flow<SendMode> = context.dataStore.data.map {
        // A missing value is replaced by POLAUTOMAT's name before valueOf. A name that is not in
        // SendMode makes valueOf throw, and runCatching turns that into the default.
        runCatching { SendMode.valueOf(it[Keys.SEND_MODE] ?: SendMode.POLAUTOMAT.name) }
            .getOrDefault(SendMode.POLAUTOMAT)
    }
    suspend fun setSendMode(mode: SendMode) = context.dataStore.edit { it[Keys.SEND_MODE] = mode.name }

    val requestReadReceipt: Flow<Boolean> = context.dataStore.data.map { it[Keys.REQUEST_READ_RECEIPT] ?: false }
    suspend fun setRequestReadReceipt(v: Boolean) = context.dataStore.edit { it[Keys.REQUEST_READ_RECEIPT] = v }

    val lockEnabled: Flow<Boolean> = context.dataStore.data.map { it[Keys.LOCK_ENABLED] ?: false }
    suspend fun setLockEnabled(v: Boolean) = context.dataStore.edit { it[Keys.LOCK_ENABLED] = v }

    /**
     * Null until a value has been set, unlike the other flows, which all supply a default. The
     * setter stores the string as given, with no hashing here.
     */
    val pinHash: Flow<String?> = context.dataStore.data.map { it[Keys.PIN_HASH] }
    suspend fun setPinHash(hash: String) = context.dataStore.edit { it[Keys.PIN_HASH] = hash }

    val calendarSyncEnabled: Flow<Boolean> = context.dataStore.data.map { it[Keys.CALENDAR_SYNC] ?: false }
    suspend fun setCalendarSyncEnabled(v: Boolean) = context.dataStore.edit { it[Keys.CALENDAR_SYNC] = v }

    /**
     * Clamped on both read and write, so a stored 25 reads as 23. A missing hour reads as 9.
     */
    val reminderHour: Flow<Int> = context.dataStore.data.map { (it[Keys.REMINDER_HOUR] ?: 9).coerceIn(0, 23) }
    suspend fun setReminderHour(hour: Int) = context.dataStore.edit { it[Keys.REMINDER_HOUR] = hour.coerceIn(0, 23) }

    val reminderMinute: Flow<Int> = context.dataStore.data.map { (it[Keys.REMINDER_MINUTE] ?: 0).coerceIn(0, 59) }
    /**
     * Out-of-range input is clamped before storing, so 75 is saved as 59 and -3 as 0.
     */
    suspend fun setReminderMinute(minute: Int) = context.dataStore.edit { it[Keys.REMINDER_MINUTE] = minute.coerceIn(0, 59) }

    val smtp: Flow<SmtpConfig> = context.dataStore.data.map {
        // Each field defaults on its own, so a store holding only a host still yields port 587,
        // TLS on and sender name "Terminarz".
        SmtpConfig(
            host = it[Keys.SMTP_HOST] ?: "",
            port = it[Keys.SMTP_PORT] ?: 587,
            useTls = it[Keys.SMTP_TLS] ?: true,
            username = it[Keys.SMTP_USER] ?: "",
            password = it[Keys.SMTP_PASS] ?: "",
            fromAddress = it[Keys.SMTP_FROM] ?: "",
            fromName = it[Keys.SMTP_FROM_NAME] ?: "Terminarz"
        )
    }
    /**
     * All seven keys change in one edit, so collectors of smtp see either the old or the new
     * config, never a mix. Empty strings are stored as given, not removed.
     */
    suspend fun setSmtp(cfg: SmtpConfig) = context.dataStore.edit {
        it[Keys.SMTP_HOST] = cfg.host
        it[Keys.SMTP_PORT] = cfg.port
        it[Keys.SMTP_TLS] = cfg.useTls
        it[Keys.SMTP_USER] = cfg.username
        it[Keys.SMTP_PASS] = cfg.password
        it[Keys.SMTP_FROM] = cfg.fromAddress
        it[Keys.SMTP_FROM_NAME] = cfg.fromName
    }
}
