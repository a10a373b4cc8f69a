/*
 * Sort keys for the exam list, each with a Chinese display label.
 */
package com.cyrovio.schedule.core.data.study

/** 考试列表的排序字段。 */
enum class ExamSort(val label: String) {
    DATE("按时间"),
    COURSE("按课程"),
    TYPE("按类型"),
    SCORE("按成绩"),
    READINESS("按就绪度")
}
