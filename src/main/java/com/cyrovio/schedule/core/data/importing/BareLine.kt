package com.cyrovio.schedule.core.data.importing

// 不携带时间信息的文本行：仅提供"课程 + 位置 + 老师 + 备注"。
internal class BareLine(
    val name: String,
    val position: String,
    val teacher: String,
    val note: String?,
)
