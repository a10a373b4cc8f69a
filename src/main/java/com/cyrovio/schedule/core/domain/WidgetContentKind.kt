package com.cyrovio.schedule.core.domain

/**
 * The content kind carried by one [WidgetEntry] card.
 */
enum class WidgetContentKind { EXAM, EVENT, COURSE }
