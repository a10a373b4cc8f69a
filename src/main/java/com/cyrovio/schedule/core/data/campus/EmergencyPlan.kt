/*
 * Pairs a titled list of steps with contacts; the note defaults to empty.
 */
package com.cyrovio.schedule.core.data.campus

data class EmergencyPlan(
    val title: String,
    val steps: List<String>,
    val contacts: List<EmergencyContact>,
    val note: String = "",
)
