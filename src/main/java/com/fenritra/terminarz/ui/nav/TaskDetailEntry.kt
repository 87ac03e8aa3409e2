/*
 * Hosts the task detail destination, parsing the route's taskId argument into a Long and opening
 * the send screen for either one task or for none.
 */
package com.fenritra.terminarz.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenritra.terminarz.ui.screens.TaskDetailScreen
import com.fenritra.terminarz.ui.vm.TaskViewModel

@Composable
internal fun AnimatedContentScope.TaskDetailContent(
    entry: NavBackStackEntry,
    taskVm: TaskViewModel,
    nav: NavHostController,
) {
    // Null when the argument is absent or not a number.
    val id = entry.arguments?.getString("taskId")?.toLongOrNull()
    // The same view model instance serves the list, detail and Gantt destinations.
    TaskDetailScreen(
        taskVm     = taskVm,
        taskId     = id,
        onBack     = { nav.popBackStack() },
        // -1 stands for a message not tied to any task
        onSendMsg  = { tId -> nav.navigate("send?taskId=${tId ?: -1L}") },
    )
}
