/*
 * Six tones, from Neutral to Info, used by SocialMetric's tone field.
 */
package com.cyrovio.schedule.compose.social

enum class SocialTone {
    Neutral,
    Primary,
    Success,
    Warning,
    Error,
    Info,
}
