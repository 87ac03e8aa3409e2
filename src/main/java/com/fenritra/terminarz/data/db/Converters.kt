/*
 * Room type converters that store each of the four enums as its constant name in a TEXT column and
 * read it back by that name. Reading uses valueOf, so renaming or removing an enum constant makes
 * any row that still holds the old name throw IllegalArgumentException on load.
 */
package com.fenritra.terminarz.data.db

import androidx.room.TypeConverter
import com.fenritra.terminarz.data.model.Channel
import com.fenritra.terminarz.data.model.MessageStatus
import com.fenritra.terminarz.data.model.Priority
import com.fenritra.terminarz.data.model.TaskStatus

/** Room przechowuje enumy jako tekst (czytelne w bazie). */
class Converters {
    @TypeConverter fun priorityToString(p: Priority): String = p.name
    /**
     * The match is exact and case-sensitive, so "high" does not map to a constant named HIGH.
     */
    @TypeConverter fun stringToPriority(s: String): Priority = Priority.valueOf(s)

    @TypeConverter fun statusToString(s: TaskStatus): String = s.name
    @TypeConverter fun stringToStatus(s: String): TaskStatus = TaskStatus.valueOf(s)

    @TypeConverter fun channelToString(c: Channel): String = c.name
    @TypeConverter fun stringToChannel(s: String): Channel = Channel.valueOf(s)

    @TypeConverter fun msgStatusToString(m: MessageStatus): String = m.name
    @TypeConverter fun stringToMsgStatus(s: String): MessageStatus = MessageStatus.valueOf(s)
}
