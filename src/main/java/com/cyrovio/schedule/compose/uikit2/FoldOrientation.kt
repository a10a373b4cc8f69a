/*
 * Two-value enum naming the direction of a fold posture.
 */
package com.cyrovio.schedule.compose.uikit2

/**
 * 折叠姿态方向。
 */
enum class FoldOrientation {
    Vertical,
    Horizontal,
}
