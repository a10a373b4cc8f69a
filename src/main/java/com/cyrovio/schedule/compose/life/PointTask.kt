/*
 * A task paying reward points once progress meets a positive target.
 */
package com.cyrovio.schedule.compose.life

data class PointTask(
    val id: String,
    val name: String,
    val reward: Int,
    val progress: Int,
    val target: Int
) {
    val finished: Boolean get() = target > 0 && progress >= target
    /**
     * Progress 3 with target 4 gives 0.75; overshoot caps at 1, and a zero target gives 0.
     */
    val fraction: Float get() = if (target <= 0) 0f else (progress / target.toFloat()).coerceIn(0f, 1f)
}
