/*
 * Import counts rendered by text as one Chinese sentence; the skipped and failed clauses are added
 * only when skipped is above zero or failed is non-empty.
 */
package com.cyrovio.schedule.compose

/** 导入摘要 */
internal data class ImportSummary(
    val totalCourses: Int,
    val byTerm: List<Pair<String, Int>>,
    val skipped: Int,
    val failed: List<String>,
) {
    val text: String get() {
        return buildString {
            append("已导入 ${byTerm.size} 个学期共 $totalCourses 门课程：")
            append(byTerm.joinToString("、") { "${it.first}（${it.second} 门）" })
            if (skipped > 0) append("；另有 $skipped 个学期没有可导入的课表")
            if (failed.isNotEmpty()) append("；获取失败，可重试：${failed.joinToString("、")}")
        }
    }
}
