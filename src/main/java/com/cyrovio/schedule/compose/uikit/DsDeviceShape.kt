/*
 * Finds the screen's corner radius in pixels the first time it is asked for, then reuses it.
 * screenCornerRadius converts the cached value to dp with the current density, and
 * screenFittedShape builds a card shape whose top corners are at least that round.
 */
package com.cyrovio.schedule.compose.uikit

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 顶部/主卡等"贴边的卡"应贴合用户屏幕四角曲线。
 *
 * - Android 12+ 读系统设置 `rounded_corner_radius`；
 * - 读不到时再读系统 dimen 资源 `rounded_corner_radius`；
 * - 结果限制在 0..48dp 之间并缓存。
 */
object DsDeviceShape {
    /**
     * NaN means "not computed yet". Once a value is stored, every later call returns it, even when
     * given a different context.
     */
    @Volatile
    private var cachedPx: Float = Float.NaN

    fun screenCornerRadiusPx(context: Context): Float {
        if (!cachedPx.isNaN()) return cachedPx
        // Any exception while reading the setting becomes 0f, which sends the code to the resource
        // fallback.
        val fromSecure = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Settings.Global.getFloat(
                    context.contentResolver,
                    "rounded_corner_radius",
                    0f,
                )
            } else 0f
        }.getOrDefault(0f)
        // 系统设置没有给出正值时才回退到系统资源
        val radius = if (fromSecure > 0f) fromSecure else runCatching {
            // getIdentifier returns 0 when the dimen does not exist, and the radius then stays 0.
            val id = Resources_compat()
            if (id != 0) context.resources.getDimension(id) else 0f
        }.getOrDefault(0f)
        // The upper bound scales with density. At density 3 it is 144px, so a reported 200px
        // becomes 144px and a negative value becomes 0.
        cachedPx = radius
            .coerceIn(0f, context.resources.displayMetrics.density * 48f)
        return cachedPx
    }

    private fun Resources_compat(): Int = Resources.getSystem().getIdentifier(
        "rounded_corner_radius",
        "dimen",
        "android",
    )

    @Composable
    fun screenCornerRadius(): Dp {
        val ctx = LocalContext.current
        val px = screenCornerRadiusPx(ctx)
        val d = LocalDensity.current
        return with(d) { px.toDp() }
    }

    /**
     * 贴合屏角的形状：顶部圆角取 `topRadius` 与屏幕圆角中的较大者，底部圆角为 `bottomRadius`。
     */
    @Composable
    fun screenFittedShape(topRadius: Dp = DsRadius.sheet, bottomRadius: Dp = 0.dp): Shape {
        val screen = screenCornerRadius()
        // For example, topRadius 24dp on a screen with 40dp corners gives 40dp top corners, so the
        // card follows the screen curve.
        val clipped = maxOf(topRadius, screen)
        return RoundedCornerShape(topStart = clipped, topEnd = clipped, bottomEnd = bottomRadius, bottomStart = bottomRadius)
    }
}
