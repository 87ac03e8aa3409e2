package com.fenritra.terminarz.ui.screens

/** Zakładki listy zadań; kolejność deklaracji to kolejność zakładek. */
enum class TimeTab(val label: String) {
    DZIS("Dziś"),
    JUTRO("Jutro"),
    TYDZIEN("Tydzień"),
    MIESIAC("Miesiąc"),
    WSZYSTKIE("Wszystkie")
}
