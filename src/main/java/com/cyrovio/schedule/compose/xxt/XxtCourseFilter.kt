/*
 * Filter choices for the course list, each carrying its display label.
 */
package com.cyrovio.schedule.compose.xxt

/**
 * 课程筛选维度，label 为显示文本。
 */
enum class XxtCourseFilter(val label: String) {
    All("全部"),
    Active("进行中"),
    Finished("已完成"),
    Idle("暂无任务"),
}
