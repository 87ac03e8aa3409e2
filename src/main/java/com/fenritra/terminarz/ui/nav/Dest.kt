/*
 * Defines the closed set of navigation destinations as singleton objects, each giving a route key,
 * a visible label and an icon. Because the class is sealed, a `when` over Dest can cover every
 * destination without an else branch.
 */
package com.fenritra.terminarz.ui.nav

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.ViewColumn
import androidx.compose.ui.graphics.vector.ImageVector

sealed class Dest(val route: String, val label: String, val icon: ImageVector) {
    data object Kanban : Dest("kanban", "Tablica", Icons.Default.ViewColumn)
    data object Lista : Dest("lista", "Lista", Icons.Default.List)
    data object Poczekalnia : Dest("poczekalnia", "Poczekalnia", Icons.Default.Inbox)
    data object Wiecej : Dest("wiecej", "Więcej", Icons.Default.Menu)
}
