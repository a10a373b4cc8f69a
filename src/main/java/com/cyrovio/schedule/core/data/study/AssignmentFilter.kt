/*
 * Holds assignment filter criteria and reports whether every one is at its default.
 */
package com.cyrovio.schedule.core.data.study

data class AssignmentFilter(
    val course: String? = null,
    val statuses: Set<AssignmentStatus> = emptySet(),
    val priorities: Set<StudyPriority> = emptySet(),
    val keyword: String = "",
    val onlyOverdue: Boolean = false,
    val onlyStarred: Boolean = false,
    val tag: String? = null,
) {
    /**
     * A keyword of only whitespace still counts as empty because isBlank is used.
     */
    val isEmpty: Boolean
        get() = course == null && statuses.isEmpty() && priorities.isEmpty() &&
            keyword.isBlank() && !onlyOverdue && !onlyStarred && tag == null
}
