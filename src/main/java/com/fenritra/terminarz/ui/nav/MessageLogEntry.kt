/*
 * Hosts the message log destination, passing the shared message view model to MessageLogScreen and
 * mapping its back action to popping the navigation stack.
 */
package com.fenritra.terminarz.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenritra.terminarz.ui.screens.MessageLogScreen
import com.fenritra.terminarz.ui.vm.MessageViewModel

@Composable
internal fun AnimatedContentScope.MessageLogContent(
    entry: NavBackStackEntry,
    msgVm: MessageViewModel,
    nav: NavHostController,
) {
    // Popping returns to whatever destination opened the log.
    MessageLogScreen(
        vm     = msgVm,
        onBack = { nav.popBackStack() },
    )
}
