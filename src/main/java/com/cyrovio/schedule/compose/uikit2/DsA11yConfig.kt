/*
 * Bundles accessibility settings into one value: density, motion decision, script locale and text,
 * and focus order. A default is built from the domain policies. The minimum touch target is read
 * from the density profile on every access, so it always matches the current density.
 */
package com.cyrovio.schedule.compose.uikit2

import com.cyrovio.schedule.core.domain.a11y.DensityPolicy
import com.cyrovio.schedule.core.domain.a11y.DensityProfile
import com.cyrovio.schedule.core.domain.a11y.DensityTier
import com.cyrovio.schedule.core.domain.a11y.FocusOrder
import com.cyrovio.schedule.core.domain.a11y.MotionPolicy
import com.cyrovio.schedule.core.domain.a11y.MotionPolicyDecision
import com.cyrovio.schedule.core.domain.a11y.MotionPolicyInput
import com.cyrovio.schedule.core.domain.a11y.ScreenReaderScript
import com.cyrovio.schedule.core.domain.a11y.ScreenReaderScripts
import com.cyrovio.schedule.core.domain.a11y.ScriptLocale

/**
 * 全局 A11y 配置默认值。
 */
data class DsA11yConfig(
    val density: DensityProfile,
    val motion: MotionPolicyDecision,
    val locale: ScriptLocale,
    val script: ScreenReaderScript,
    val focus: FocusOrder
) {
    // 最小触控区取自密度配置。
    val minTouchTargetDp: Float get() = density.touchTargetDp

    companion object {
        /**
         * Uses standard density, motion resolved from the Follow input, and the Chinese locale
         * paired with Chinese scripts. Change locale and script together so they stay in step.
         */
        fun default(): DsA11yConfig = DsA11yConfig(
            density = DensityPolicy.profile(DensityTier.Standard),
            motion = MotionPolicy.resolve(MotionPolicyInput.Follow),
            locale = ScriptLocale.Chinese,
            script = ScreenReaderScripts.Chinese,
            focus = FocusOrder(),
        )
    }
}
