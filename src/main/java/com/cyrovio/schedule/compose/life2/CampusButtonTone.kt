/*
 * Declares five tone constants for campus buttons, carrying no extra data.
 */
package com.cyrovio.schedule.compose.life2

enum class CampusButtonTone {
    Primary,
    Success,
    Error,
    Neutral,
    Warning,
}
