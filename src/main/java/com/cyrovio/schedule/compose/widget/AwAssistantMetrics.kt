/*
 * Bundles horizontal and vertical padding in dp with a text scale factor.
 */
package com.cyrovio.schedule.compose.widget

data class AwAssistantMetrics(
    val horizontalPaddingDp: Int,
    val verticalPaddingDp: Int,
    val textScale: Float
)
