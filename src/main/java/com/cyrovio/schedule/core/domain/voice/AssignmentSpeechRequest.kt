/*
 * Groups a date label, assignments and script options for one speech script; it has no assignments
 * unless some are given.
 */
package com.cyrovio.schedule.core.domain.voice

data class AssignmentSpeechRequest(
    val dateLabel: String,
    val assignments: List<AssignmentSpeechInput> = emptyList(),
    val options: ScriptOptions = ScriptOptions.Default,
    val scriptId: String = "assignment-script"
)
