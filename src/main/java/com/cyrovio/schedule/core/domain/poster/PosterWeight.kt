/*
 * Names five font-weight tiers with their numeric values; of rounds any number down to the nearest
 * tier, so 650 becomes SemiBold and 1000 becomes Black.
 */
package com.cyrovio.schedule.core.domain.poster

/**
 * 字重（跨平台基元）。
 */
enum class PosterWeight(val numeric: Int) {
    Regular(400), Medium(500), SemiBold(600), Bold(700), Black(800);

    companion object {
        /** 从数值字重映射：取不超过该数值的最大档位，低于 500 为 [Regular]。 */
        fun of(numeric: Int): PosterWeight = when {
            numeric >= 800 -> Black
            numeric >= 700 -> Bold
            numeric >= 600 -> SemiBold
            numeric >= 500 -> Medium
            else -> Regular
        }
    }
}
