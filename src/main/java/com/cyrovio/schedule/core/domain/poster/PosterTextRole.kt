package com.cyrovio.schedule.core.domain.poster

/** 课程块内文字行的角色。 */
enum class PosterTextRole { CourseTitle, CourseMeta, CourseWeeks, Note }
