/*
 * Holds one circle of an icon as cx, cy and r.
 */
package com.cyrovio.schedule.compose.uikit

data class DsIconCircle(val cx: Float, val cy: Float, val r: Float)
