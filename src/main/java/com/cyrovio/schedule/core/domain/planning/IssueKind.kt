/*
 * Lists every issue type with a stable code, a display label, a fixed severity and rule text
 * saying when it applies. HolidayClash and InvalidPlacement return HOLIDAY_CLASH and
 * INVALID_PLACEMENT from their kind.
 */
package com.cyrovio.schedule.core.domain.planning

/** 规划问题类型枚举。 */
enum class IssueKind(val code: String, val label: String, val severity: PlanSeverity, val severityRule: String) {
    TIME_OVERLAP(
        code = "time_overlap",
        label = "节次重叠",
        severity = PlanSeverity.BLOCK,
        severityRule = "同一天、节次区间相交，且候选每个教学周都撞上 → BLOCK",
    ),
    /**
     * The rule text uses the same day and section test as TIME_OVERLAP and differs only in
     * colliding on some teaching weeks, for example odd or even weeks, yet this still blocks.
     */
    WEEK_PARITY_OVERLAP(
        code = "week_parity_overlap",
        label = "周次部分重叠",
        severity = PlanSeverity.BLOCK,
        severityRule = "同一天、节次区间相交，但只有部分教学周（常见于单双周）相撞 → BLOCK",
    ),
    EXAM_OVERLAP(
        code = "exam_overlap",
        label = "考试冲突",
        severity = PlanSeverity.BLOCK,
        severityRule = "考试日期所在教学周与星期命中候选，且考试时段与候选节次时段相交 → BLOCK",
    ),
    /**
     * The rule text separates this from EXAM_OVERLAP by timing: a matching exam date with no time
     * overlap, or with no parsable exam time, only warns.
     */
    EXAM_SAME_DAY(
        code = "exam_same_day",
        label = "同日考试",
        severity = PlanSeverity.WARN,
        severityRule = "考试日期命中候选但时段不相交，或缺少可解析的考试时刻 → WARN",
    ),
    ROOM_DOUBLE_BOOK(
        code = "room_double_book",
        label = "教室冲突",
        severity = PlanSeverity.BLOCK,
        severityRule = "教室相同（忽略大小写与空白）、同一天、节次相交且有共同教学周 → BLOCK",
    ),
    TEACHER_DOUBLE_BOOK(
        code = "teacher_double_book",
        label = "教师冲突",
        severity = PlanSeverity.BLOCK,
        severityRule = "教师相同（忽略大小写与空白）、同一天、节次相交且有共同教学周 → BLOCK",
    ),
    /**
     * One severity covers every HolidayClashKind, including MAKEUP_INVALID, because severity
     * belongs to the enum entry and not the subtype.
     */
    HOLIDAY_CLASH(
        code = "holiday_clash",
        label = "节假日冲突",
        severity = PlanSeverity.WARN,
        severityRule = "候选落在放假/停课日，或落在补课日（当天改按补课源日期课表执行）→ WARN",
    ),
    WEEK_OUT_OF_RANGE(
        code = "week_out_of_range",
        label = "周次越界",
        severity = PlanSeverity.WARN,
        severityRule = "候选周次不在 1..totalWeeks 内，越界部分被忽略 → WARN",
    ),
    INVALID_PLACEMENT(
        code = "invalid_placement",
        label = "无效候选",
        severity = PlanSeverity.BLOCK,
        severityRule = "星期、节次或总周数非法，无法参与比较 → BLOCK",
    ),
    /**
     * The only INFO entry.
     */
    NO_ACTIVE_WEEKS(
        code = "no_active_weeks",
        label = "无有效周次",
        severity = PlanSeverity.INFO,
        severityRule = "按显式周次与单双周过滤后没有任何教学周 → INFO",
    ),
}
