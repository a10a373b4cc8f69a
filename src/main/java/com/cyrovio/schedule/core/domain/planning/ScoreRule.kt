package com.cyrovio.schedule.core.domain.planning

/** 一条计分规则。 */
data class ScoreRule(
    val key: String,
    val label: String,
    val delta: Int,
)
