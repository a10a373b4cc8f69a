/*
 * Kinds of calendar day, each paired with its display label.
 */
package com.cyrovio.schedule.core.domain.planning

/** 日期的活动类型及其展示文案。 */
enum class PlanDayKind(val label: String) {
    TEACHING("上课日"),
    EXAM("考试"),
    HOLIDAY("调休"),
    MAKEUP("补课"),
    BREAK("休息"),
}
