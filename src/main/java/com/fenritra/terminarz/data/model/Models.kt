package com.fenritra.terminarz.data.model

/** Parsuje zserializowaną listę zasad; nieznane nazwy są pomijane. */
fun parseReminderRules(s: String?): Set<ReminderRule> =
    s?.split(",")
        ?.mapNotNull { runCatching { ReminderRule.valueOf(it.trim()) }.getOrNull() }
        ?.toSet()
        ?: emptySet()

/**
 * Writes constant names, so renaming a ReminderRule constant makes stored values unreadable by
 * parseReminderRules.
 */
fun Set<ReminderRule>.serializeRules(): String = joinToString(",") { it.name }

/**
 * Parsuje listę wyprzedzeń w minutach. Toleruje też nazwy zasad [ReminderRule]
 * (-1 = codziennie, -2 = co tydzień); nierozpoznane wpisy są pomijane.
 */
fun parseReminderOffsets(s: String?): List<Int> {
    // Null, empty or whitespace-only input yields an empty list, never a parse error.
    if (s.isNullOrBlank()) return emptyList()
    return s.split(",").mapNotNull { tok ->
        val t = tok.trim()
        // Numeric tokens win first; for example "DZIEN_PRZED,1440" yields a single 1440 after
        // distinct.
        t.toIntOrNull() ?: when (t) {
            "DZIEN_PRZED"      -> 1440
            "TYDZIEN_PRZED"    -> 10080
            "GODZINE_PRZED"    -> 60
            "W_DNIU_RANO"      -> 0
            "CO_TYDZIEN"       -> -2
            "CODZIENNIE"       -> -1
            "TRZY_DNI_PRZED"   -> 4320
            else     -> null
        }
    }.distinct()
}

/**
 * Round-trips with parseReminderOffsets; negative sentinels -1 and -2 are written as plain
 * numbers.
 */
fun List<Int>.serializeOffsets(): String = joinToString(",") { it.toString() }
