/*
 * A single app-wide snapshot state; any composable that reads scrolling recomposes when the flag
 * flips.
 */
package com.cyrovio.schedule.compose

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** 全局滚动状态：滚动进行中时为 true。 */
object GlassPerf {
    val scrolling: MutableState<Boolean> = mutableStateOf(false)
}
