/*
 * Holds one assignment's fields for speech; only id and title have no defaults.
 */
package com.cyrovio.schedule.core.domain.voice

data class AssignmentSpeechInput(
    val id: String,
    val title: String,
    val courseName: String = "",
    val dueLabel: String = "",
    val overdue: Boolean = false,
    val dueSoon: Boolean = false,
    val priority: Int = 0,
    val status: String = "",
    val note: String? = null
) {
    /**
     * A blank status counts as open; any of the three listed strings marks it closed.
     */
    val isOpen: Boolean get() = status.isBlank() || !setOf("已完成", "已提交", "完成").contains(status)
}
