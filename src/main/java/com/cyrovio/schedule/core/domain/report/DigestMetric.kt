/*
 * Holds one metric as display strings; previous value and delta default to null, and trend
 * defaults to FLAT.
 */
package com.cyrovio.schedule.core.domain.report

data class DigestMetric(
    val key: String,
    val label: String,
    val value: String,
    val unit: String = "",
    val previousValue: String? = null,
    val deltaText: String? = null,
    val trend: DigestTrend = DigestTrend.FLAT,
    val hint: String = ""
)
