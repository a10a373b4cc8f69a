package com.cyrovio.schedule.compose.ui

/**
 * implemented stays false unless a route sets it explicitly.
 */
data class NavRoute(
    val id: String,
    val title: String,
    val implemented: Boolean = false,
    /** Listed in the shell's route table that the bottom bar and hubs open from. */
    val bottom: Boolean = false,
)
