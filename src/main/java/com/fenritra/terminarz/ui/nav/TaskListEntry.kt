/*
 * Hosts the task list destination, turning its callbacks into routes that open a task, create one
 * or show the Gantt chart.
 */
package com.fenritra.terminarz.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenritra.terminarz.ui.screens.TaskListScreen
import com.fenritra.terminarz.ui.vm.TaskViewModel

@Composable
internal fun AnimatedContentScope.TaskListContent(
    entry: NavBackStackEntry,
    taskVm: TaskViewModel,
    nav: NavHostController,
) {
    TaskListScreen(
        vm          = taskVm,
        onOpenTask  = { id -> nav.navigate("detail?taskId=$id") },
        onNewTask   = { nav.navigate("detail") },
        onOpenGantt = { nav.navigate("gantt") },
    )
}
