/*
 * A named table whose header() yields the column titles and whose rowCount counts its rows.
 */
package com.cyrovio.schedule.core.domain.report

/** 一张导出表 */
data class ExportSheet(
    val name: String,
    val columns: List<ExportColumn>,
    val rows: List<ExportRow>,
) {
    val rowCount: Int get() = rows.size

    fun header(): List<String> = columns.map { it.title }
}
