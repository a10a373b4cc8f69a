/*
 * Lists the ways holidays and make-up workdays can be handled, and pairs each one with a stored
 * raw string, a display label and a description.
 */
package com.cyrovio.schedule.core.data.school

/**
 * 节假日 / 调休的处理方式。
 *
 * - [MANUAL]：节假日与调休由用户自己维护。
 * - [NATIONAL]：按法定节假日与调休自动顺延。
 * - [SEMESTER_ONLY]：不考虑节假日，仅按教学周次计算。
 * - [NONE]：完全按自然周计算。
 */
enum class HolidayPolicy(val raw: String, val label: String, val desc: String) {
    MANUAL(
        "manual", "手动维护",
        "节假日与调休由你自己维护",
    ),
    NATIONAL(
        "national", "跟随国家安排",
        "按法定节假日与调休自动顺延",
    ),
    SEMESTER_ONLY(
        "semesterOnly", "只看学期周次",
        "不考虑节假日，仅按教学周次计算",
    ),
    NONE(
        "none", "不处理",
        "完全按自然周计算",
    );

    companion object {
        /**
         * The raw string must match exactly, including case, and null or an unknown string returns
         * null.
         */
        fun fromRaw(raw: String?): HolidayPolicy? = entries.firstOrNull { it.raw == raw }
    }
}
