/*
 * Holds the settings for generating a spoken course script, with three presets and a normalized()
 * step that clamps the numeric fields into usable ranges. The constructor does no clamping, so
 * out-of-range values stay as given until normalized() is called.
 */
package com.cyrovio.schedule.core.domain.voice

/**
 * 课程稿生成选项。
 *
 * 各字段含义：
 * - [style] 朗读风格。
 * - [maxCharsPerSegment] 每段最大字符数。
 * - [minCharsPerSegment] 每段最小字符数。
 * - [includeOpening] 是否包含开场白。
 * - [includeClosing] 是否包含结束总结。
 * - [includeTimes] 是否朗读节次时间。
 * - [includeLocations] 是否朗读教室 / 地点。
 * - [includeTeachers] 是否朗读教师。
 * - [includeWeeks] 是否朗读周次字段。
 * - [includeNotes] 是否朗读课程备注。
 * - [includeCounts] 是否给出课程数。
 * - [pauseScale] 全局停顿系数，1.0 为默认。
 * - [pronunciationMode] 缩写 / 数字读法策略。
 * - [address] 称呼。
 */
data class ScriptOptions(
    val style: SpeechStyle = SpeechStyle.Standard,
    val maxCharsPerSegment: Int = 52,
    val minCharsPerSegment: Int = 8,
    val includeOpening: Boolean = true,
    val includeClosing: Boolean = true,
    val includeTimes: Boolean = true,
    val includeLocations: Boolean = true,
    val includeTeachers: Boolean = true,
    val includeWeeks: Boolean = false,
    val includeNotes: Boolean = true,
    val includeCounts: Boolean = true,
    val pauseScale: Float = 1f,
    val pronunciationMode: PronunciationMode = PronunciationMode.Plain,
    val address: String = "",
) {
    /**
     * max is clamped to 16..120 first and then bounds min, so min never exceeds max; for example,
     * max 10 with min 30 becomes 16 and 16. pauseScale is clamped to 0.5..2.0, and all other
     * fields pass through copy unchanged.
     */
    fun normalized(): ScriptOptions {
        val max = maxCharsPerSegment.coerceIn(16, 120)
        val min = minCharsPerSegment.coerceIn(4, max)
        val pause = pauseScale.coerceIn(0.5f, 2.0f)
        return copy(
            maxCharsPerSegment = max,
            minCharsPerSegment = min,
            pauseScale = pause,
        )
    }

    companion object {
        val Default: ScriptOptions = ScriptOptions()

        /**
         * Concise keeps the default minCharsPerSegment of 8 and still includes times, locations
         * and counts.
         */
        val Concise: ScriptOptions = ScriptOptions(
            style = SpeechStyle.Concise,
            maxCharsPerSegment = 44,
            includeClosing = false,
            includeNotes = false,
            includeTeachers = false,
            pauseScale = 0.85f,
        )

        val Detailed: ScriptOptions = ScriptOptions(
            style = SpeechStyle.Detailed,
            maxCharsPerSegment = 64,
            includeNotes = true,
            includeWeeks = true,
            pauseScale = 1.1f,
        )
    }
}
