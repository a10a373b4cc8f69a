/*
 * Ways a course's time can change between periods, each with a display label.
 */
package com.cyrovio.schedule.core.domain.report

enum class CourseDeltaStatus(val label: String) {
    NEW("新增"),
    DROPPED("停开"),
    INCREASED("加时"),
    DECREASED("减时"),
    UNCHANGED("持平")
}
