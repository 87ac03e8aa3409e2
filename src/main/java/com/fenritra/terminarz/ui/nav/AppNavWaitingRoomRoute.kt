/*
 * Binds the waiting room to navigation with two exits: a task opens its detail route, and the plan
 * button opens the month plan route.
 */
package com.fenritra.terminarz.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenritra.terminarz.ui.screens.WaitingRoomScreen
import com.fenritra.terminarz.ui.vm.TaskViewModel

/** Poczekalnia: klik w zadanie otwiera szczegóły, przycisk planu otwiera plan miesiąca. */
class AppNavWaitingRoomRoute(
    private val taskVm: TaskViewModel,
    private val nav: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // Both exits push onto the back stack, so back returns here; the month plan route string
        // matches the one in the More menu.
        WaitingRoomScreen(
            vm = taskVm,
            onOpenTask = { id -> nav.navigate("detail?taskId=$id") },
            onOpenMonthPlan = { nav.navigate("monthplan") },
        )
    }
}
