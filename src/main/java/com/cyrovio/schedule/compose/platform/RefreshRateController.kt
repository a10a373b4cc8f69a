/*
 * Steers the screen refresh rate of one Activity's window according to a mode string: system,
 * highest or eco. `apply` picks a display mode, writes its id and rate into the window's layout
 * params, then reports back through `status`. `status` reads the display again and runs the same
 * `pick`, so the reported target always matches what `apply` would choose. No state is kept
 * between calls.
 */
package com.cyrovio.schedule.compose.platform

import android.app.Activity
import android.view.Display
import kotlin.math.abs

/** 按用户选择意图配置默认屏幕刷新率。
 *
 * 只写入窗口 LayoutParams 的 preferredDisplayModeId + preferredRefreshRate。
 */
object RefreshRateController {
    const val MODE_SYSTEM = "system"
    const val MODE_HIGHEST = "highest"
    const val MODE_ECO = "eco"

    val MODES = listOf(MODE_SYSTEM, MODE_HIGHEST, MODE_ECO)

    data class Status(
        val mode: String,
        val currentHz: Float,
        val targetHz: Float,
        val maxHz: Float,
        val minHz: Float,
        val modeId: Int,
        val granted: Boolean,
    ) {
        // Uses 60.5 rather than 60 so a panel whose top mode is 60 Hz or a hair above counts as
        // standard, while 90 or 120 Hz counts as high.
        val supportsHighRefresh: Boolean get() = maxHz > 60.5f
    }

    fun apply(activity: Activity, mode: String): Status {
        // Without a window nothing is written, and the status built from a missing display reports
        // zeros.
        val window = activity.window ?: return status(activity, mode)
        val display = window.decorView?.display
        val modes = display?.supportedModes ?: emptyArray()
        val current = display?.mode
        val chosen = pick(mode, modes, current)

        // Any error while writing the params is swallowed; the returned status still shows what
        // the display reports.
        runCatching {
            val attributes = window.attributes
            if (chosen == null) {
                // Zero for both fields means no preference, which hands the rate back to the
                // system.
                attributes.preferredDisplayModeId = 0
                attributes.preferredRefreshRate = 0f
            } else {
                attributes.preferredDisplayModeId = chosen.modeId
                attributes.preferredRefreshRate = chosen.refreshRate
            }
            // Assigning the params back is what makes the window act on the changed values.
            window.attributes = attributes
        }
        return status(activity, mode)
    }

    fun status(activity: Activity, mode: String): Status {
        val display = activity.window?.decorView?.display
        val modes = display?.supportedModes ?: emptyArray()
        val current = display?.mode
        val applied = current?.refreshRate ?: 0f
        // An empty mode array gives 0 for max and min, so `maxOf` and `minOf` are never called on
        // an empty list.
        val maxHz = modes.takeIf { it.isNotEmpty() }?.maxOf { it.refreshRate } ?: 0f
        val minHz = modes.takeIf { it.isNotEmpty() }?.minOf { it.refreshRate } ?: 0f
        val chosen = pick(mode, modes, current)
        val target = chosen?.refreshRate ?: 0f
        // `granted` is true when no mode was chosen, or when the current rate is within 0.5 Hz of
        // the target. For example, a 120 target with 119.8 current is granted, but 60 current is
        // not.
        return Status(
            mode,
            applied,
            target,
            maxHz,
            minHz,
            chosen?.modeId ?: 0,
            granted = chosen == null || abs(applied - target) < 0.5f,
        )
    }

    private fun pick(modeId: String, modes: Array<Display.Mode>, current: Display.Mode?): Display.Mode? {
        // System mode, unknown strings and displays with no listed modes all yield null, meaning
        // no preference.
        if (modeId == MODE_SYSTEM || modes.isEmpty()) return null
        // Keeps only modes with the current physical resolution, so switching changes the refresh
        // rate but not the size. If the current mode is unknown or nothing matches, the pool falls
        // back to every mode.
        val sameSize = current?.let { cur ->
            modes.filter { it.physicalWidth == cur.physicalWidth && it.physicalHeight == cur.physicalHeight }
        } ?: emptyList()
        val pool = sameSize.ifEmpty { modes.toList() }
        return when (modeId) {
            MODE_HIGHEST -> pool.maxByOrNull { it.refreshRate }
            // Eco takes the slowest rate at or above 50 Hz: a pool of 48, 60 and 120 gives 60. If
            // every rate is below 50, say 24 and 30, it takes the lowest, 24.
            MODE_ECO -> pool.filter { it.refreshRate >= 50f }.minByOrNull { it.refreshRate }
                ?: pool.minByOrNull { it.refreshRate }
            else -> null
        }
    }
}
