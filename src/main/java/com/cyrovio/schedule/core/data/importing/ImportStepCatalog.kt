/*
 * Fixed, ordered import pipeline steps, each paired as an id and a display title.
 */
package com.cyrovio.schedule.core.data.importing

object ImportStepCatalog {
    val all: List<Pair<String, String>> = listOf(
        "read" to "读取内容",
        "detect" to "识别格式",
        "strict" to "本地严格校验",
        "tolerant" to "容错清洗并复校",
        "stage" to "生成阶段快照",
        "preview" to "预览课程",
        "commit" to "写入课表",
    )

    /**
     * Returns a new pending step for each catalog entry, in catalog order.
     */
    fun initial(): List<ImportStep> = all.map { (id, title) -> ImportStep(id = id, title = title) }
}
