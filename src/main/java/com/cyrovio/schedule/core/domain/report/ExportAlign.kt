/*
 * Alignment options for export columns, each with a one-character Chinese label.
 */
package com.cyrovio.schedule.core.domain.report

enum class ExportAlign(val label: String) {
    LEFT("左"),
    RIGHT("右"),
    CENTER("中")
}
