/*
 * Shared screen helpers that turn epoch millis into Polish date text and "yyyy-MM" month keys, and
 * turn month keys back into capitalised Polish month labels. They also map priority, task-status
 * and message-status enums to Polish labels and colours. monthKeyOf and upcomingMonths build keys
 * with the same formatter that monthLabel parses, so their keys can be turned back into labels.
 */
package com.fenritra.terminarz.ui.screens

import androidx.compose.ui.graphics.Color
import com.fenritra.terminarz.data.model.MessageStatus
import com.fenritra.terminarz.data.model.Priority
import com.fenritra.terminarz.data.model.TaskStatus
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

private val dateFmt = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("pl"))
private val monthKeyFmt = SimpleDateFormat("yyyy-MM", Locale("pl"))
/**
 * "LLLL" is the standalone month name, so the label uses the nominative form rather than the form
 * used inside a full date.
 */
private val monthLabelFmt = SimpleDateFormat("LLLL yyyy", Locale("pl"))

/**
 * A null value stands for a task without a deadline and yields the fixed placeholder text instead
 * of a date.
 */
fun formatDate(millis: Long?): String = if (millis == null) "brak terminu" else dateFmt.format(Date(millis))
fun monthKeyOf(millis: Long): String = monthKeyFmt.format(Date(millis))
/**
 * If the key cannot be parsed, the key itself is returned unchanged, so a malformed input such as
 * "brak" displays as "brak".
 */
fun monthLabel(key: String): String = runCatching {
    monthLabelFmt.format(monthKeyFmt.parse(key)!!).replaceFirstChar { it.uppercase() }
}.getOrDefault(key)

/**
 * Starts at the current month and formats each month before moving the calendar forward one month.
 * The first pair is therefore the current month, and a count of 0 gives an empty list.
 */
fun upcomingMonths(count: Int = 12): List<Pair<String, String>> {
    val cal = Calendar.getInstance()
    return (0 until count).map {
        val key = monthKeyFmt.format(cal.time)
        val label = monthLabelFmt.format(cal.time).replaceFirstChar { c -> c.uppercase() }
        cal.add(Calendar.MONTH, 1)
        key to label
    }
}

fun priorityLabel(p: Priority) = when (p) {
    Priority.PILNE_WAZNE -> "Pilne i ważne"
    Priority.WAZNE -> "Ważne"
    Priority.PILNE -> "Pilne"
    Priority.ZWYKLE -> "Zwykłe"
}

fun statusLabel(s: TaskStatus) = when (s) {
    TaskStatus.DO_ZROBIENIA -> "Do zrobienia"
    TaskStatus.W_TRAKCIE -> "W trakcie"
    TaskStatus.ZABLOKOWANE -> "Zablokowane"
    TaskStatus.ZROBIONE -> "Zrobione"
}

fun msgStatusLabel(s: MessageStatus) = when (s) {
    MessageStatus.OCZEKUJE -> "Oczekuje"
    MessageStatus.PRZEKAZANA -> "Przekazana do aplikacji"
    MessageStatus.WYSLANA -> "Wysłana"
    MessageStatus.DOSTARCZONA -> "Dostarczona ✓"
    MessageStatus.BLAD -> "Błąd"
}

/**
 * Thresholds are powers of 1024, so 1536 bytes becomes 1.5 KB. String.format uses the default
 * locale, so the decimal separator may be a comma.
 */
fun formatSize(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> String.format("%.1f KB", bytes / 1024.0)
    else -> String.format("%.1f MB", bytes / (1024.0 * 1024))
}

/**
 * Checks run top to bottom and the first match wins. A MIME type containing both "word" and
 * "sheet" gets the document icon.
 */
fun attachmentIconLabel(mime: String): String = when {
    mime.startsWith("image/") -> "🖼️"
    mime == "application/pdf" -> "📄"
    mime.contains("word") -> "📝"
    mime.contains("sheet") || mime.contains("excel") -> "📊"
    else -> "📎"
}

/**
 * Colours are opaque ARGB values. Blocked tasks share their red with the top priority level in
 * priorityColor.
 */
fun statusColor(s: TaskStatus): Color = when (s) {
    TaskStatus.DO_ZROBIENIA -> Color(0xFF607D8B)
    TaskStatus.W_TRAKCIE -> Color(0xFF1565C0)
    TaskStatus.ZABLOKOWANE -> Color(0xFFC62828)
    TaskStatus.ZROBIONE -> Color(0xFF2E7D32)
}

fun priorityColor(p: Priority): Color = when (p) {
    Priority.PILNE_WAZNE -> Color(0xFFC62828)
    Priority.WAZNE -> Color(0xFFEF6C00)
    Priority.PILNE -> Color(0xFFF9A825)
    Priority.ZWYKLE -> Color(0xFF9E9E9E)
}
