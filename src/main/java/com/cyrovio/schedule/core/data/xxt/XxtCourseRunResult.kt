/*
 * Summarizes a course run: a success flag, log lines and counts of points that were ok, skipped,
 * errored or warned.
 */
package com.cyrovio.schedule.core.data.xxt

data class XxtCourseRunResult(
    val ok: Boolean,
    val log: List<String>,
    val errorCount: Int = 0,
    val pointOk: Int = 0,
    val pointSkip: Int = 0,
    val pointError: Int = 0,
    val pointWarn: Int = 0,
    val empty: Boolean = false,
)
