/*
 * Holds the criteria of a grade query, each defaulting to an empty set, a blank keyword, a null
 * score bound or a false flag. isEmpty reports whether all of them still hold those defaults.
 */
package com.cyrovio.schedule.core.data.academic

data class GradeQueryFilter(
    val termCodes: Set<String> = emptySet(),
    val keyword: String = "",
    val attributes: Set<CourseAttribute> = emptySet(),
    val attempts: Set<ExamAttempt> = emptySet(),
    val minScore: Double? = null,
    val maxScore: Double? = null,
    val onlyFailed: Boolean = false,
    val onlyPending: Boolean = false,
    val includeSuperseded: Boolean = false,
) {
    /**
     * A keyword made only of whitespace still counts as empty, while any set flag, including
     * includeSuperseded, makes the filter non-empty.
     */
    val isEmpty: Boolean
        get() = termCodes.isEmpty()
            && keyword.isBlank()
            && attributes.isEmpty()
            && attempts.isEmpty()
            && minScore == null
            && maxScore == null
            && !onlyFailed
            && !onlyPending
            && !includeSuperseded
}
