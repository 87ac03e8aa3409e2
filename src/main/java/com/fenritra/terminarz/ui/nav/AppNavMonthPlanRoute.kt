/*
 * Binds the month plan screen to navigation with the same task view model and detail route as the
 * Kanban board, so both screens open a task the same way.
 */
package com.fenritra.terminarz.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenritra.terminarz.ui.screens.MonthPlanScreen
import com.fenritra.terminarz.ui.vm.TaskViewModel

/** Plan miesiąca. */
class AppNavMonthPlanRoute(
    private val taskVm: TaskViewModel,
    private val nav: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // Each navigate call uses default options, so detail is pushed above the plan and back
        // returns here.
        MonthPlanScreen(
            vm = taskVm,
            onOpenTask = { id -> nav.navigate("detail?taskId=$id") },
        )
    }
}
