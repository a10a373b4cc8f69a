/*
 * Gathers design tokens in one object: touch and focus-ring sizes defined here, stroke widths and
 * corner radii re-exported from the uikit DsElevation and DsRadius objects, and motion durations
 * read from MotionPolicy by token name. A shadow lookup delegates to DsZLevel.shadowLevel. The
 * nested Duration object is initialized on first access, so its values are read from MotionPolicy
 * at that point.
 */
package com.cyrovio.schedule.compose.uikit2

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsElevation
import com.cyrovio.schedule.compose.uikit.DsRadius
import com.cyrovio.schedule.compose.uikit.DsShadowLevel
import com.cyrovio.schedule.core.domain.a11y.MotionDuration
import com.cyrovio.schedule.core.domain.a11y.MotionPolicy

/**
 * 运动 / 触达 / 阴影 / 描边 / 半径 / 时长统一导出。
 *
 * **登记项**
 * - minTouchTarget 48dp
 * - maxHitPadding 16dp
 * - focusRingWidth 2dp / focusRingGap 2dp
 * - hairline / outline（来自 DsElevation）
 * - 时长（来自 MotionPolicy）
 * - shadowLevel（来自 DsZLevel）
 */
object DsTokens2 {

    // ===== 触达区 =====
    val minTouchTarget: Dp = 48.dp
    val maxHitPadding: Dp = 16.dp

    // ===== 焦点环 =====
    val focusRingWidth: Dp = 2.dp
    val focusRingGap: Dp = 2.dp

    // ===== 描边 =====
    val Hairline: Dp = DsElevation.hairline
    val Outline: Dp = DsElevation.outline

    // ===== 运动档位 =====
    val fastMotion: MotionDuration = MotionDuration.Fast
    /**
     * These are MotionDuration values, not millisecond counts; Duration below gives Int
     * milliseconds.
     */
    val standardMotion: MotionDuration = MotionDuration.Standard

    // ===== 圆角 =====
    object Corner {
        val xs: Dp = DsRadius.xs
        val sm: Dp = DsRadius.sm
        val input: Dp = DsRadius.input
        val card: Dp = DsRadius.card
        val group: Dp = DsRadius.group
        val lg: Dp = DsRadius.lg
        val sheet: Dp = DsRadius.sheet
        val pill: Dp = DsRadius.pill
    }

    // ===== 运动时长（毫秒）=====
    object Duration {
        /**
         * Each value is the millis of the named MotionPolicy token's duration: fast comes from
         * press, standard from expand and slow from shared.
         */
        val fast: Int = MotionPolicy.token("press").duration.millis
        val standard: Int = MotionPolicy.token("expand").duration.millis
        val slow: Int = MotionPolicy.token("shared").duration.millis
        val sheet: Int = MotionPolicy.token("sheet-enter").duration.millis
        val dialog: Int = MotionPolicy.token("dialog-enter").duration.millis
    }

    // ===== 阴影档位 =====
    fun shadowOf(level: DsZLevel): DsShadowLevel = level.shadowLevel()
}
