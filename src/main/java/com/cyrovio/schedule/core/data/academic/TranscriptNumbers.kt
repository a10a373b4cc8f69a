/*
 * Shared number formatter for transcript output.
 */
package com.cyrovio.schedule.core.data.academic

import kotlin.math.abs

/**
 * 数字格式化的一统工具：去掉浮点尾巴（`3.0` → `"3"`，`3.75` → `"3.75"`）。
 */
object TranscriptNumbers {
    /** 保留两位小数，整数值去掉小数部分；非有限值返回 "—" */
    fun trimNum(v: Double): String {
        if (!v.isFinite()) return "—"
        // Rounds to two decimals, e.g. 3.756 becomes 3.76, and 2.999 becomes 3.0, which then
        // prints as 3.
        val rounded = Math.round(v * 100.0) / 100.0
        return if (abs(rounded - Math.round(rounded)) < 1e-9) {
            Math.round(rounded).toString()
        } else {
            rounded.toString()
        }
    }
}
