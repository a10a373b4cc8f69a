package com.cyrovio.schedule.core.domain.voice

import kotlin.ranges.coerceAtLeast

/**
 * 一次播报会话的指标：播了多少段、跳了多少、覆盖了多少字符、经过多久。纯数据。
 */
data class VoiceSessionMetrics(
    /** 会话 id。 */
    val id: String,
    /** 来源。 */
    val source: VoiceSource,
    /** 会话起点（epoch ms）。 */
    val startedAtMillis: Long,
    /** 会话终点（epoch ms）；未结束为 null。 */
    val endedAtMillis: Long?,
    /** 入队的段数。 */
    val segments: Int,
    /** 被跳过的段数。 */
    val skipped: Int,
    /** 入队的总字符数（近似覆盖量）。 */
    val chars: Int,
    /** 累计开口朗读的时长（ms）。 */
    val spokenMs: Long,
) {
    /**
     * A session is finished once its end time is set. wallMs then runs from start to end, clamped
     * at 0, so 1000 to 4500 gives 3500.
     */
    val finished: Boolean get() = endedAtMillis != null
    /** 经过的墙钟时间（到结束，未结束时为 0），不小于 0。 */
    val wallMs: Long get() = ((endedAtMillis ?: startedAtMillis) - startedAtMillis).coerceAtLeast(0L)

    /** 入队率：segments / (segments+skipped)，无候选时为 0。 */
    val completionRate: Float
        get() = if (segments + skipped == 0) 0f else segments.toFloat() / (segments + skipped)
}
