/*
 * Immutable study-partner profile in which every field except the first four has a default, plus
 * two labels computed again on each read.
 */
package com.cyrovio.schedule.core.data.social

import java.time.LocalDateTime

data class BuddyProfile(
    val userId: String,
    val name: String,
    val grade: Int,
    val major: String,
    val courses: List<String> = emptyList(),
    val style: StudyStyle = StudyStyle.FLEXIBLE,
    val focusMinutes: Int = 60,
    val preferredPlaces: List<String> = emptyList(),
    val goals: Set<BuddyGoal> = emptySet(),
    val tags: List<String> = emptyList(),
    val intro: String = "",
    val activeStartHour: Int = 8,
    val activeEndHour: Int = 23,
    val anonymousUntilMatch: Boolean = true,
    val lastActiveAt: LocalDateTime? = null,
    val responseRate: Int = 80,
    val slots: List<ClassSlot> = emptyList(),
    val week: Int = 1,
) {
    /**
     * Hours wrap modulo 24 and pad to two digits, joined by an en dash: start 8, end 24 gives
     * 08:00–00:00.
     */
    val activeLabel: String
        get() = "${(activeStartHour % 24).toString().padStart(2, '0')}:00\u2013${(activeEndHour % 24).toString().padStart(2, '0')}:00"

    /**
     * Sorted so the display order stays stable whatever order the set iterates in.
     */
    val goalLabels: List<String>
        get() = goals.map { it.label }.sorted()
}
