package com.fenritra.terminarz.data.repo

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.provider.CalendarContract
import com.fenritra.terminarz.data.model.Task
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Zadania z terminem jako wydarzenia w kalendarzu urządzenia (CalendarContract). */
class CalendarSync(private val context: Context) {

    /**
     * Inserts the task's event, or updates the one whose id the task carries; returns the event id,
     * or null when there is no calendar or no permission.
     */
    suspend fun upsertEvent(task: Task): String? = withContext(Dispatchers.IO) {
        val due = task.dueAt ?: return@withContext null
        runCatching {
            val cr = context.contentResolver
            val values = ContentValues().apply {
                put(CalendarContract.Events.TITLE, task.title)
                put(CalendarContract.Events.DESCRIPTION, task.description)
                put(CalendarContract.Events.DTSTART, due)
                put(CalendarContract.Events.DTEND, due + 60 * 60 * 1000L)
                put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
            }
            val existing = task.googleEventId?.toLongOrNull()
            // An event removed in the calendar app is inserted again.
            if (existing != null && cr.update(eventUri(existing), values, null, null) > 0) {
                return@runCatching existing.toString()
            }
            values.put(CalendarContract.Events.CALENDAR_ID, calendarId() ?: return@runCatching null)
            cr.insert(CalendarContract.Events.CONTENT_URI, values)?.let { ContentUris.parseId(it).toString() }
        }.getOrNull()
    }

    /** Removes the event; a null id does nothing. */
    suspend fun deleteEvent(eventId: String?) = withContext(Dispatchers.IO) {
        val id = eventId?.toLongOrNull() ?: return@withContext
        runCatching { context.contentResolver.delete(eventUri(id), null, null) }
    }

    private fun eventUri(id: Long) = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id)

    /** The first visible calendar the user may write to, primary ones first. */
    private fun calendarId(): Long? = context.contentResolver.query(
        CalendarContract.Calendars.CONTENT_URI,
        arrayOf(CalendarContract.Calendars._ID),
        "${CalendarContract.Calendars.VISIBLE} = 1 AND ${CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL} >= ?",
        arrayOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR.toString()),
        "${CalendarContract.Calendars.IS_PRIMARY} DESC"
    )?.use { c -> if (c.moveToFirst()) c.getLong(0) else null }
}
