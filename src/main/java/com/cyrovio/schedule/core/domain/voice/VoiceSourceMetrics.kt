package com.cyrovio.schedule.core.domain.voice

/** 某个来源的汇总指标。 */
data class VoiceSourceMetrics(
        val source: VoiceSource,
        val sessions: Int,
        val segments: Int,
        val chars: Int,
        val spokenMs: Long,
        val skipped: Int,
        val commandCount: Int = 0,
        val commandMatched: Int = 0,
) {
    /** 完成率 = 读完段数 / (读完 + 跳过)；两者都为 0 时返回 0。 */
    val completionRate: Float
        get() = if (segments + skipped == 0) 0f else segments.toFloat() / (segments + skipped)

    /** 分钟数。 */
    val minutes: Float
        get() = spokenMs / 60_000f
}
