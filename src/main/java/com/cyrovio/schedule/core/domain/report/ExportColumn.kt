/*
 * Describes one export column by key and title; alignment defaults to LEFT.
 */
package com.cyrovio.schedule.core.domain.report

data class ExportColumn(
    val key: String,
    val title: String,
    val align: ExportAlign = ExportAlign.LEFT
)
