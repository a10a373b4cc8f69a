/*
 * Lists five variants, and each provider shown here returns one of them from its variant override.
 */
package com.cyrovio.schedule.compose.widget

enum class AwVariant {
    TODAY_LARGE,
    TODAY_SQUARE,
    TODAY_TOMORROW,
    WEEK,
    ASSISTANT,
}
