/*
 * Orders the four density levels from tightest to roomiest. next and previous move one level and
 * stop at either end.
 */
package com.cyrovio.schedule.core.domain.a11y

/**
 * 交互密度分级：由屏宽、平板、字号决定。
 * 平板起步 Comfortable，fontScale ≥ `DensityPolicy.LargeFontScale` 时自动抬档。
 */
enum class DensityTier {
    Compact,
    Standard,
    Comfortable,
    Spacious;

    fun next(): DensityTier = when (this) {
        Compact -> Standard
        Standard -> Comfortable
        Comfortable -> Spacious
        Spacious -> Spacious
    }

    fun previous(): DensityTier = when (this) {
        Compact -> Compact
        Standard -> Compact
        Comfortable -> Standard
        Spacious -> Comfortable
    }

    /**
     * tierFor compares ranks, so the order of the constants defines tier ordering.
     */
    val rank: Int get() = ordinal
}
