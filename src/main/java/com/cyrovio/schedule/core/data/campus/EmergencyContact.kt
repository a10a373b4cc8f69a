/*
 * Describes one emergency phone contact; unset fields default to empty text, order 100 and all-day
 * availability.
 */
package com.cyrovio.schedule.core.data.campus

data class EmergencyContact(
    val id: String,
    val name: String,
    val phone: String,
    val kind: EmergencyKind,
    val description: String = "",
    val building: String = "",
    val order: Int = 100,
    val available24h: Boolean = true,
)
