/*
 * Holds the split-screen prompt text and layout limits that SplitScreenPolicy.guidance fills in
 * for one window state.
 */
package com.cyrovio.schedule.core.domain.adaptive

data class SplitGuidance(
    val available: Boolean,
    val axis: SplitAxis,
    val title: String,
    val body: String,
    val actionLabel: String,
    val snapRatios: List<Float>,
    val showHandleHint: Boolean,
    val minPaneWidthDp: Float,
)
