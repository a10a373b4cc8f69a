package com.cyrovio.schedule.core.data.study

/**
 * 作业列表排序键。
 *
 * - [DUE]：按截止时间；
 * - [PRIORITY]：按优先级；
 * - [PROGRESS]：按完成度；
 * - [COURSE]：按课程；
 * - [CREATED]：按创建时间；
 * - [SCORE]：按成绩。
 */
enum class AssignmentSort(val label: String) {
    /**
     * Each label is the display text; entries keep declaration order.
     */
    DUE("按截止时间"),
    PRIORITY("按优先级"),
    PROGRESS("按完成度"),
    COURSE("按课程"),
    CREATED("按创建时间"),
    SCORE("按成绩"),
}
