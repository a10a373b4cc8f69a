/*
 * Pairs a subject with its total focus minutes and session count.
 */
package com.cyrovio.schedule.core.data.study

data class FocusSubjectStat(
    val subject: String,
    val minutes: Int,
    val sessions: Int
)
