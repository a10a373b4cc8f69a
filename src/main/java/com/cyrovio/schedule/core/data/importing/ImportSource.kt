/*
 * Names where imported course data came from, gives each source a display label, and maps loosely
 * formatted wire strings back onto entries.
 */
package com.cyrovio.schedule.core.data.importing

enum class ImportSource(val label: String) {
    LOCAL_TOKEN("本地口令"),
    EDU_API("教务导入"),
    EDU_HTML("教务导入（网页源码）"),
    AI_TEXT("AI 文本"),
    DOCUMENT("文档解析"),
    MANUAL_EDIT("手动编辑"),
    ;

    /**
     * True only for the local-token and both edu import sources.
     */
    val allowsPerPeriodBellTimes: Boolean
        get() = this == LOCAL_TOKEN || this == EDU_API || this == EDU_HTML

    companion object {
        /**
         * Trims and uppercases before matching entry names, so " edu_api " gives EDU_API; null,
         * blank or unknown input falls back to AI_TEXT.
         */
        fun fromWire(raw: String?): ImportSource {
            val key = raw?.trim()?.uppercase()
            return entries.firstOrNull { it.name == key } ?: AI_TEXT
        }
    }
}
