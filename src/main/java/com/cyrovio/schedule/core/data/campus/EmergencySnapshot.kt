/*
 * Groups contacts, bulletins, lost clues, assembly points and one plan into a single value with
 * read-only properties.
 */
package com.cyrovio.schedule.core.data.campus

data class EmergencySnapshot(
    val contacts: List<EmergencyContact>,
    val bulletins: List<SafetyBulletin>,
    val lostClues: List<LostClue>,
    val assemblyPoints: List<AssemblyPoint>,
    val plan: EmergencyPlan
)
