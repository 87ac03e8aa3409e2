/*
 * Shows statistics from the shared task view model; unlike the other routes it has no navigation
 * controller, so this screen cannot navigate onward.
 */
package com.fenritra.terminarz.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.fenritra.terminarz.ui.screens.StatsScreen
import com.fenritra.terminarz.ui.vm.TaskViewModel

/** Statystyki. */
class AppNavStatsRoute(private val taskVm: TaskViewModel) {
    @Composable
    fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        StatsScreen(vm = taskVm)
    }
}
