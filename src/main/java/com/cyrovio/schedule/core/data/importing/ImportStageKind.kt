/*
 * Kinds of saved import stage, each with a display label.
 */
package com.cyrovio.schedule.core.data.importing

enum class ImportStageKind(val label: String) {
    PARSED("解析结果"),
    TOLERANT("容错清洗结果"),
    MANUAL_EDIT("手动编辑"),
    BASELINE("已保存结果"),
}
