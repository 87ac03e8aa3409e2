/*
 * Hosts the Gantt destination by handing the shared task view model to GanttScreen and turning its
 * back action into a pop of the navigation stack.
 */
package com.fenritra.terminarz.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenritra.terminarz.ui.screens.GanttScreen
import com.fenritra.terminarz.ui.vm.TaskViewModel

@Composable
internal fun AnimatedContentScope.GanttContent(
    entry: NavBackStackEntry,
    taskVm: TaskViewModel,
    nav: NavHostController,
) {
    // Back returns to whichever destination navigated here.
    GanttScreen(
        vm = taskVm,
        onBack = { nav.popBackStack() }
    )
}
