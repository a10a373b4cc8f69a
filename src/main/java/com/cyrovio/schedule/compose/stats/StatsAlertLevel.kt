/*
 * Four alert levels, with ordinals following the order Error, Warning, Success, Info.
 */
package com.cyrovio.schedule.compose.stats

/** 学习警告样式。 */
enum class StatsAlertLevel {
    Error,
    Warning,
    Success,
    Info,
}
