package com.cyrovio.schedule.compose.home

/** 课程在「今日窗口」时间轴上的生命周期状态。 */
internal enum class CourseState { FINISHED, CURRENT, UPCOMING }
