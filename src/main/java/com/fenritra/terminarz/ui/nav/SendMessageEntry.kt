/*
 * Hosts the send-message destination, reading an optional task id from the route's arguments and
 * passing it with the shared message view model to SendMessageScreen.
 */
package com.fenritra.terminarz.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenritra.terminarz.ui.screens.SendMessageScreen
import com.fenritra.terminarz.ui.vm.MessageViewModel

@Composable
internal fun AnimatedContentScope.SendMessageContent(
    entry: NavBackStackEntry,
    msgVm: MessageViewModel,
    nav: NavHostController,
) {
    // Negative ids mean no task was given
    val taskId = entry.arguments?.getString("taskId")?.toLongOrNull()?.takeIf { it >= 0 }
    // For example, "7" gives 7, while "-1", "abc" or no argument give null.
    SendMessageScreen(
        vm         = msgVm,
        taskId     = taskId,
        onBack     = { nav.popBackStack() },
        onOpenLogs = { nav.navigate("logs") }
    )
}
