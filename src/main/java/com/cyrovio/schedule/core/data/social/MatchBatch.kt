package com.cyrovio.schedule.core.data.social

import java.time.LocalDateTime

/**
 * AI 匹配结果批次 —— 一次匹配的候选集。
 *
 * @property candidates        匹配候选。
 * @property generatedAt       本批次生成时刻。
 * @property eligibleCount     可参与匹配的帖子数。
 * @property excludedByPreference 因偏好设置被排除的数量。
 * @property excludedByCooldown   因冷却中被排除的数量。
 * @property dailyRemaining    今日剩余次数。
 */
data class MatchBatch(
    val candidates: List<MatchCandidate>,
    val generatedAt: LocalDateTime,
    val eligibleCount: Int,
    val excludedByPreference: Int,
    val excludedByCooldown: Int,
    val dailyRemaining: Int
)
