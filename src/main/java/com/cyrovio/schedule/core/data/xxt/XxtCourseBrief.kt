package com.cyrovio.schedule.core.data.xxt

/** 用户学习通课程的概要信息。 */
data class XxtCourseBrief(
    val courseId: String,
    val classId: String,
    val cpi: String,
    val courseName: String,
    val teacher: String,
    val imageUrl: String,
    val className: String,
    val isStart: Boolean = false,
)
