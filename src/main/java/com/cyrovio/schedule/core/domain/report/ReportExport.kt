/*
 * Bundles an export's summary and sheets and flattens them into one CSV string.
 */
package com.cyrovio.schedule.core.domain.report

data class ReportExport(
    val title: String,
    val fileName: String,
    val generatedAt: String,
    val summary: List<String>,
    val sheets: List<ExportSheet>
) {
    val totalRows: Int get() = sheets.sumOf { it.rows.size }

    fun toCsv(): String = buildString {
        if (summary.isNotEmpty()) appendLine(summary.joinToString("；")).appendLine()
        sheets.forEachIndexed { index, sheet ->
            if (index > 0) appendLine().appendLine()
            appendLine("# ${sheet.name}")
            appendLine(ExportModel.toCsv(sheet))
        }
    }.trim()
}
