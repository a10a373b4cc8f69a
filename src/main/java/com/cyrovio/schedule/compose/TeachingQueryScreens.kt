package com.cyrovio.schedule.compose

import com.cyrovio.schedule.compose.uikit.DsIcon

private val TqFeatures = listOf(
    TqFeature(DsIcon.School,        "行政班级课表", "查询任意行政班级的课程安排", "admin-class-schedule"),
    TqFeature(DsIcon.FlaskConical,  "实验课表查询", "查询本学期实验课程安排",      "lab-schedule"),
    TqFeature(DsIcon.UserRound,     "教师课表查询", "查询教师上课时间和地点",      "teacher-schedule"),
    TqFeature(DsIcon.Building2,     "教室课表查询", "查询教室课程安排",           "classroom-schedule"),
    TqFeature(DsIcon.BookOpen,      "课程课表查询", "查询课程上课安排",           "course-schedule"),
    TqFeature(DsIcon.CalendarDays,  "调课/停课明细", "查看调课、停课记录及变更详情", "schedule-changes"),
)

/**
 * Index 0 is Monday and index 6 is Sunday.
 */
private val TQ_DAY_NAMES      = listOf("星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日")
/**
 * Indexed by sectionToPeriodIndex, so sections 1 to 10 fit here: sections 3 and 4 give index 1,
 * the second period, while section 11 falls past the end.
 */
private val MAJOR_PERIODS     = listOf("第一大节", "第二大节", "第三大节", "第四大节", "第五大节")

// Two consecutive sections form one major period.
private fun sectionToPeriodIndex(startSection: Int): Int = (startSection - 1) / 2

internal val TqTips = listOf(
    "行政班级课表查询需要依次选择院系、年级、专业、班级",
    "实验课表按周展示，可切换不同周次查看",
    "查询结果以课表表格和列表两种形式展示",
    "所有查询均实时从教务系统获取最新数据",
)
