/*
 * One search result; search sorts on titleMatched first, then on score.
 */
package com.cyrovio.schedule.core.data.study

/** 搜索结果单条。 */
data class MaterialHit(
    val material: StudyMaterial,
    val score: Double,
    /** 命中附近的一小段原文。 */
    val snippet: String,
    /** 命中落在哪些字段。 */
    val matchedFields: Set<String>,
) {
    val titleMatched: Boolean get() = "title" in matchedFields
}
