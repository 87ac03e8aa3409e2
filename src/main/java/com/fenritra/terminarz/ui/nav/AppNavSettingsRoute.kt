/*
 * Binds the settings screen to navigation with its own settings view model; leaving pops the back
 * stack instead of navigating, so the previous screen is restored.
 */
package com.fenritra.terminarz.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fenritra.terminarz.ui.screens.SettingsScreen
import com.fenritra.terminarz.ui.vm.SettingsViewModel

/** Ustawienia; powrót zdejmuje ekran ze stosu nawigacji. */
class AppNavSettingsRoute(
    private val settingsVm: SettingsViewModel,
    private val nav: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // popBackStack returns false and does nothing when there is no entry to pop.
        SettingsScreen(vm = settingsVm, onBack = { nav.popBackStack() })
    }
}
