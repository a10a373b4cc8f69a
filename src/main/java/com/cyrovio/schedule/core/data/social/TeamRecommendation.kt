package com.cyrovio.schedule.core.data.social

/** 一张推荐卡片及其得分与推荐理由。 */
data class TeamRecommendation(
    val card: TeamUpCard,
    val score: Int,
    val reasons: List<String>,
)
