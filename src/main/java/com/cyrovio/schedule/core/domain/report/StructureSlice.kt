package com.cyrovio.schedule.core.domain.report

/** 用时结构中的一片：某个分类的用时与占比。 */
data class StructureSlice(
    val key: String,
    val label: String,
    val minutes: Int,
    val shareText: String,
    /** 占比。 */
    val percent: Double
)
