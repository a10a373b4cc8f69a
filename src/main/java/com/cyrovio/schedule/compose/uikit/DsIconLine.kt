/*
 * Holds one line segment of an icon as x1, y1, x2, y2.
 */
package com.cyrovio.schedule.compose.uikit

data class DsIconLine(val x1: Float, val y1: Float, val x2: Float, val y2: Float)
