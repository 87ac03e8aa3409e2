/*
 * Draws one bottom bar item per destination, marked selected when its route equals current, so a
 * null current selects none. Tapping an item navigates to its route as a tab switch.
 */
package com.fenritra.terminarz.ui.nav

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

@Composable
internal fun RowScope.NavBarContent(
    bottomItems: List<Dest>,
    current: String?,
    nav: NavHostController,
) {
    bottomItems.forEach { dest ->
        NavigationBarItem(
            selected     = current == dest.route,
            onClick      = {
                // Switch tabs without growing the back stack, keeping each tab's state
                nav.navigate(dest.route) {
                    // Clears everything above the start destination and saves it, so restoreState
                    // can bring it back later.
                    popUpTo(nav.graph.startDestinationId) { saveState = true }
                    // Tapping the tab already on top adds no duplicate.
                    launchSingleTop = true
                    restoreState    = true
                }
            },
            icon         = { DestIcon(dest) },
            label        = { Text(dest.label, style = MaterialTheme.typography.labelSmall) },
        )
    }
}
