/*
 * Fixed set of tones, from informational to error, for adaptive banners.
 */
package com.cyrovio.schedule.compose.adaptive

enum class AdaptiveBannerTone {
    Info,
    Success,
    Warning,
    Error,
}
