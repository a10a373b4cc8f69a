package com.cyrovio.schedule.core.domain.a11y

/** 动效问题级别。 */
enum class MotionIssueSeverity { Error, Warning, Info }
