/*
 * Enumerates the five tone choices named for life-section buttons.
 */
package com.cyrovio.schedule.compose.life

enum class LifeButtonTone {
    Primary,
    Success,
    Error,
    Neutral,
    Inverse
}
