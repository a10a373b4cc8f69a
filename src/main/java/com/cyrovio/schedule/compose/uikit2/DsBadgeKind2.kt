package com.cyrovio.schedule.compose.uikit2

/** 角标样式变体。 */
enum class DsBadgeKind2 { Neutral, Primary, Success, Error, Warning, Info }
