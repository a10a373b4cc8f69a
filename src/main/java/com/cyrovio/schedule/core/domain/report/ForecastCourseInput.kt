package com.cyrovio.schedule.core.domain.report

/** 进度预测所需的单科输入。 */
data class ForecastCourseInput(
    val courseId: String,
    val courseName: String,
    val credits: Double,
    /** 该课成绩，可为空。 */
    val score: Double? = null,
)
