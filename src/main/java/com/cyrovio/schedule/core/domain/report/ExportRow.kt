package com.cyrovio.schedule.core.domain.report

/** 一行数据 与 columns 顺序一致 */
data class ExportRow(
    val cells: List<String>,
)
