package com.cyrovio.schedule.core.domain.insight

/** 已换算出双口径绩点的有成绩课。 */
data class GradedCourse(
    val courseName: String,
    val credits: Double,
    val courseType: GradeCourseType,
    val score: Double?,
    val point5: Double,
    val point4: Double,
    val source: GradeSource
)
