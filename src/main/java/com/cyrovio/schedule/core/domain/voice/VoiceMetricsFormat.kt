package com.cyrovio.schedule.core.domain.voice

/** 语音统计的格式化工具：统一中文时长/百分比/小时标签。 */
object VoiceMetricsFormat {
    /** 复用 SpeechSegmenter 的时长格式。 */
    fun duration(ms: Long): String = SpeechSegmenter.formatDuration(ms)
    /** 比例转成整数百分比文本（0.81 -> "81%"）。 */
    fun percent(value: Float): String = "${(value * 100).toInt()}%"
    /** 小时转成 "17:00" 标签。 */
    fun hourLabel(hour: Int): String = "%02d:00".format(hour)
    /** 置信度转成整数百分比文本。 */
    fun confidence(value: Float): String = "${(value * 100).toInt()}%"
}
