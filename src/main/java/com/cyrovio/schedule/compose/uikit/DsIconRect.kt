/*
 * Plain value holder for a rectangle's x, y, width and height, plus rx, which defaults to 0f.
 */
package com.cyrovio.schedule.compose.uikit

data class DsIconRect(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val rx: Float = 0f
)
