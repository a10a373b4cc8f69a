/*
 * Holds one differing field between two profiles, with both sides kept as strings.
 */
package com.cyrovio.schedule.core.data.school

data class ProfileDiff(
    val field: String,
    val left: String,
    val right: String,
)
