/*
 * Makes the More menu a hub: the screen only reports which entry was tapped, and each callback
 * pushes one fixed route string.
 */
package com.fenritra.terminarz.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenritra.terminarz.ui.screens.MoreScreen

/** Ekran "Więcej": każda pozycja nawiguje do osobnej trasy. */
class AppNavMoreRoute(private val nav: NavHostController) {
    @Composable
    fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // These strings must match destinations registered with the navigation host, or navigate
        // throws; "monthplan" is the same route the waiting room button uses.
        MoreScreen(
            onStatsClick    = { nav.navigate("staty") },
            onMonthplanClick = { nav.navigate("monthplan") },
            onGanttClick    = { nav.navigate("gantt") },
            onLogsClick     = { nav.navigate("logs") },
            onSettingsClick = { nav.navigate("ustawienia") },
            onAboutClick    = { nav.navigate("o-programie") },
        )
    }
}
