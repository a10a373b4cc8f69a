/*
 * Three feed section kinds, passed as a set when refreshing the feed.
 */
package com.cyrovio.schedule.compose.xxt

enum class XxtSection {
    WORKS,
    EXAMS,
    NOTICES,
}
