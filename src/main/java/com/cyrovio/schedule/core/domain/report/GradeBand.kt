package com.cyrovio.schedule.core.domain.report

/** 成绩分布：一个分数段及其命中人数。 */
data class GradeBand(val label: String, val lower: Int, val upper: Int, val count: Int, val shareText: String)
