/*
 * Two preset motion specs: the dialog fades and scales without sliding, while the sheet also
 * slides by 40 dp.
 */
package com.cyrovio.schedule.compose.uikit

object DsShellMotion {
    val dialog = DsShellMotionSpec(
        enterAlphaFrom = 0f,
        enterScaleFrom = 0.92f,
        enterSlideDp = 0f,
        enterDurationMillis = 200,
        exitAlphaTo = 0f,
        exitScaleTo = 0.96f,
        exitSlideDp = 0f,
        exitDurationMillis = 150,
    )

    /**
     * Exit is shorter than enter here too, 180 against 260 ms.
     */
    val sheet = DsShellMotionSpec(
        enterAlphaFrom = 0f,
        enterScaleFrom = 0.95f,
        enterSlideDp = 40f,
        enterDurationMillis = 260,
        exitAlphaTo = 0f,
        exitScaleTo = 0.98f,
        exitSlideDp = 40f,
        exitDurationMillis = 180,
    )
}
