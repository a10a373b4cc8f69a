/*
 * Lists the two detail modes a widget can show.
 */
package com.cyrovio.schedule.compose.widget

/**
 * 小部件显示模式：
 * - CourseDetail：课程详情
 * - StartAndLocation：上课时间与地点
 */
enum class WidgetDetailMode {
    CourseDetail,
    StartAndLocation,
}
