/*
 * Course categories, each with a label, used to group grade statistics.
 */
package com.cyrovio.schedule.core.domain.insight

enum class GradeCourseType(val label: String) {
    REQUIRED("必修"),
    ELECTIVE("选修"),
    PUBLIC("公共"),
}
