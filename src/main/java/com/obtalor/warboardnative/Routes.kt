/*
 * Constant route strings naming the dashboard, war room, OC and settings screens.
 */
package com.obtalor.warboardnative

object Routes {
    const val DASHBOARD = "dashboard"
    const val WAR_ROOM = "war"
    const val OC = "oc"
    const val SETTINGS = "settings"
}
