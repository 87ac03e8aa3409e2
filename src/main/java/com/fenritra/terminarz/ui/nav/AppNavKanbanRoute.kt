/*
 * Binds the Kanban board to navigation: the screen reads tasks from the shared task view model,
 * and opening a task pushes the detail destination.
 */
package com.fenritra.terminarz.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenritra.terminarz.ui.screens.KanbanScreen
import com.fenritra.terminarz.ui.vm.TaskViewModel

/** Tablica Kanban. */
class AppNavKanbanRoute(
    private val taskVm: TaskViewModel,
    private val nav: NavHostController,
) {
    /**
     * As a member extension, this can only be called where both this route object and an
     * AnimatedContentScope are receivers, such as a destination's content block.
     */
    @Composable
    fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // The tapped id fills the taskId query argument; for example, id 7 navigates to
        // detail?taskId=7.
        KanbanScreen(
            vm = taskVm,
            onOpenTask = { id -> nav.navigate("detail?taskId=$id") },
        )
    }
}
