/*
 * One course row of a transcript; the exporters read its text fields directly and get credit and
 * point through the derived text properties.
 */
package com.cyrovio.schedule.core.data.academic

data class TranscriptLine(
    val index: Int,
    val courseCode: String,
    val courseName: String,
    val termCode: String,
    val credit: Double,
    val scoreText: String,
    val point: Double,
    val levelText: String,
    val attributeText: String,
    val examTypeText: String,
    val teacher: String = "",
    /** 该课程的成绩构成明细 */
    val details: List<GradeDetailItem> = emptyList(),
) {
    val creditText: String get() = TranscriptNumbers.trimNum(credit)
    val pointText: String get() = TranscriptNumbers.trimNum(point)
}
