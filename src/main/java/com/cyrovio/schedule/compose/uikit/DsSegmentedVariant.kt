/*
 * Visual styles that a segmented control can be drawn in.
 */
package com.cyrovio.schedule.compose.uikit

enum class DsSegmentedVariant {
    Outlined,
    Capsule,
}
