package com.fenritra.terminarz.ui.nav

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** Ikona zakładki dolnego paska; podpis daje etykieta obok, więc bez opisu. */
@Composable
internal fun DestIcon(dest: Dest) {
    Icon(dest.icon, contentDescription = null)
}
