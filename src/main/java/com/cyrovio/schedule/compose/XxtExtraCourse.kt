package com.cyrovio.schedule.compose

/**
 * “附加课程”——签到 Tab 里手动加入的课程：[id] = 记录标识；[courseId] = 课程 id；[classId] = 班级 id；[courseName] = 课名。
 */
internal data class XxtExtraCourse(
    val id: String,
    val courseId: String,
    val classId: String,
    val courseName: String,
)
