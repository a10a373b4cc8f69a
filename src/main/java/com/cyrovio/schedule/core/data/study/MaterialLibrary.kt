package com.cyrovio.schedule.core.data.study

import kotlin.math.roundToInt

/** 展示用得分：四舍五入并限制在 0..100。 */
fun MaterialHit.displayScore(): Int = score.roundToInt().coerceIn(0, 100)
