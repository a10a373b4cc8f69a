/*
 * Widget dimensions in dp, which AwGlass multiplies by display density.
 */
package com.cyrovio.schedule.compose.widget

internal data class AwSize(val widthDp: Int, val heightDp: Int)
