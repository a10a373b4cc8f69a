/*
 * Describes one dock tab by its key, label and route string.
 */
package com.cyrovio.schedule.compose

data class DockTabDef(
    val key: String,
    val label: String,
    val route: String
)
