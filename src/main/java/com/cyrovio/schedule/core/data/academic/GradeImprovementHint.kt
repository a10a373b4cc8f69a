/*
 * Describes one below-average course: its score and credit, the target average, the points it must
 * gain, and the resulting rise in the weighted average.
 */
package com.cyrovio.schedule.core.data.academic

data class GradeImprovementHint(
    val courseName: String,
    val termCode: String,
    val score: Double,
    val credit: Double,
    val target: Double,
    val delta: Double,
    val gpaLift: Double,
)
