/*
 * Fixed spacing scale of nine Dp steps from 2 to 40, exposed as named properties and as an ordered
 * label-to-value list for iterating the scale.
 */
package com.cyrovio.schedule.compose.uikit2

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 间距梯度。
 *
 * **梯度内容**：xxs 2 / xs 4 / sm 8 / md 12 / lg 16 / xl 20 / xxl 24 / xxxl 32 / huge 40
 */
object DsSpace {
    /**
     * Any new step must also be added by hand to ladder below.
     */
    val xxs: Dp = 2.dp
    val xs: Dp = 4.dp
    val sm: Dp = 8.dp
    val md: Dp = 12.dp
    val lg: Dp = 16.dp
    val xl: Dp = 20.dp
    val xxl: Dp = 24.dp
    val xxxl: Dp = 32.dp
    val huge: Dp = 40.dp

    /** 所有间距梯度（名称与数值）。 */
    val ladder: List<Pair<String, Dp>> = listOf(
        "xxs 2" to xxs,
        "xs 4" to xs,
        "sm 8" to sm,
        "md 12" to md,
        "lg 16" to lg,
        "xl 20" to xl,
        "xxl 24" to xxl,
        "xxxl 32" to xxxl,
        "huge 40" to huge,
    )
}
