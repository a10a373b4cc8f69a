/*
 * A labelled integer point whose projected flag is false unless set.
 */
package com.cyrovio.schedule.compose.report

data class ReportLinePoint(val label: String, val value: Int, val projected: Boolean = false)
