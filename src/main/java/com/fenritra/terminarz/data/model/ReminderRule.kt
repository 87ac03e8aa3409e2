package com.fenritra.terminarz.data.model

/** Zestaw opcji mówiący, KIEDY wysłać wiadomość do odbiorcy zadania. */
enum class ReminderRule(val label: String) {
    /**
     * Constant names are the serialized form; parseReminderOffsets maps each name to minutes.
     */
    GODZINE_PRZED("Godzinę przed terminem"),
    DZIEN_PRZED("Dzień przed terminem"),
    TRZY_DNI_PRZED("3 dni przed terminem"),
    TYDZIEN_PRZED("Tydzień przed terminem"),
    W_DNIU_RANO("W dniu terminu (rano)"),
    /**
     * Parsed as offset -1, a sentinel rather than minutes.
     */
    CODZIENNIE("Codziennie o 9:00 do terminu"),
    CO_TYDZIEN("Co tydzień do terminu")
}
