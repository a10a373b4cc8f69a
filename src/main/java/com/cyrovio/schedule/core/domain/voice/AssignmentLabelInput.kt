package com.cyrovio.schedule.core.domain.voice

/** Inputs for building an assignment's label. */
data class AssignmentLabelInput(
    val title: String,
    val courseName: String = "",
    val dueLabel: String = "",
    val status: String = "",
    val overdue: Boolean = false,
)
