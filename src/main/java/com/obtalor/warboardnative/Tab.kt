/*
 * Lists the app's four navigation tabs, each with a route string, a display label and an icon;
 * routes can differ from names, e.g. Faction uses "oc", and declaration order is the order of
 * entries.
 */
package com.obtalor.warboardnative

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Speed
import androidx.compose.ui.graphics.vector.ImageVector

enum class Tab(val route: String, val label: String, val icon: ImageVector) {
    Dashboard("dashboard", "Status",   Icons.Filled.Speed),
    WarRoom  ("war",       "War",      Icons.Filled.LocalFireDepartment),
    Faction  ("oc",        "Faction",  Icons.Filled.Groups),
    Settings ("settings",  "Settings", Icons.Filled.Settings),
}
