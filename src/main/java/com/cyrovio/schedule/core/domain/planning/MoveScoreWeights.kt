/*
 * Holds the constants that score recommended move candidates, together with a rules list and a
 * documentation string built from those same constants, so the labels and numbers shown to users
 * stay in step. Penalties are stored as positive magnitudes and turned negative in the rules list.
 */
package com.cyrovio.schedule.core.domain.planning

/**
 * 推荐换课候选的评分规则。
 *
 * 评分常量、规则列表与说明文案 [documentation] 放在一处，改评分时一并修改。
 */
object MoveScoreWeights {
    const val DEFAULT_MAX_CANDIDATES = 12
    /**
     * Every candidate starts from this score before the bonuses and penalties below are added.
     */
    const val BASE_SCORE = 100

    /**
     * The documentation string presents the same-building and same-prefix bonuses as alternatives.
     */
    const val SAME_BUILDING_BONUS = 10
    const val NEAR_BUILDING_BONUS = 4

    const val SAME_WEEKDAY_BONUS = 24
    const val SECTION_PARITY_BONUS = 6
    /**
     * Stored as a positive value; rules lists it as -20.
     */
    const val EARLY_SECTION_PENALTY = 20
    /**
     * Subtracted once for each warning, and INFO_PENALTY once for each info note, per the
     * documentation string.
     */
    const val WARNING_PENALTY = 30
    const val INFO_PENALTY = 2
    /**
     * Gaps of up to LONG_GAP_FREE_SECTIONS sections cost nothing, and each section beyond that
     * costs 4, so a 5-section gap loses (5-2)*4 = 12.
     */
    const val LONG_GAP_PENALTY_PER_SECTION = 4
    const val LONG_GAP_FREE_SECTIONS = 2

    /** 各评分规则及其分值，按此顺序列出。 */
    val rules: List<ScoreRule> = listOf(
        ScoreRule("base", "基础分", BASE_SCORE),
        ScoreRule("same_weekday", "保持原星期", SAME_WEEKDAY_BONUS),
        ScoreRule("early_section", "早八惩罚", -EARLY_SECTION_PENALTY),
        ScoreRule("same_building", "与上一节课同楼", SAME_BUILDING_BONUS),
        ScoreRule("near_building", "与上一节课同字头楼", NEAR_BUILDING_BONUS),
        ScoreRule("section_parity", "起始节次奇偶一致", SECTION_PARITY_BONUS),
        ScoreRule("warning", "每条提醒", -WARNING_PENALTY),
        ScoreRule("info", "每条提示", -INFO_PENALTY),
        ScoreRule("long_gap", "每个超出 $LONG_GAP_FREE_SECTIONS 节的空闲小节", -LONG_GAP_PENALTY_PER_SECTION),
    )

    /** 评分公式的文字说明；公式改上面时同步改这里。 */
    val documentation: String =
        "评分 = 基础 $BASE_SCORE；保持星期 +$SAME_WEEKDAY_BONUS；早八 -$EARLY_SECTION_PENALTY；" +
            "上一节课同楼 +$SAME_BUILDING_BONUS / 同字头 +$NEAR_BUILDING_BONUS；" +
            "起始节次奇偶一致 +$SECTION_PARITY_BONUS；每条提醒 -$WARNING_PENALTY；每条提示 -$INFO_PENALTY；" +
            "连续空闲超过 $LONG_GAP_FREE_SECTIONS 节后每节 -$LONG_GAP_PENALTY_PER_SECTION" +
            "；BLOCK 候选直接排除"
}
