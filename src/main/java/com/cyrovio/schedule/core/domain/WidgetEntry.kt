package com.cyrovio.schedule.core.domain

import java.time.LocalTime

/**
 * One widget card entry: its [kind], a generic [payload] and optional wall-clock [start]/[end].
 */
data class WidgetEntry<T>(
    val kind: WidgetContentKind,
    val payload: T,
    val start: LocalTime? = null,
    val end: LocalTime? = null,
)
