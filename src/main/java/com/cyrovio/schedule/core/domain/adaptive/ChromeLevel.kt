package com.cyrovio.schedule.core.domain.adaptive

/**
 * 卡片密度等级：[Full] 完整、[Compact] 紧凑、[Minimal] 最小。
 */
enum class ChromeLevel(
    val label: String,
) {
    /**
     * Entries run from most to least chrome; reordering changes each ordinal.
     */
    Full("完整"),
    Compact("紧凑"),
    Minimal("最小"),
}
