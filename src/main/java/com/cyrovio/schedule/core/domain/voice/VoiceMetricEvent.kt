package com.cyrovio.schedule.core.domain.voice

/**
 * 一次语音/文本交互事件的原始记录。
 *
 * 每条事件是统计的最小信息单元：摘要与趋势都由它们聚合而来。
 */
data class VoiceMetricEvent(
    /** 事件序号。 */
    val sequence: Int,
    val kind: VoiceMetricEventKind,
    /** 事件发生时的毫秒时间戳。 */
    val atMillis: Long,
    val source: VoiceSource,
    /** 该事件所属的朗读会话 id。 */
    val sessionId: String? = null,
    /** 涉及的字符数。无意义处为 0。 */
    val chars: Int = 0,
    /** 涉及的毫秒数。无意义处为 0。 */
    val durationMs: Long = 0,
    /** 该段是否被完整读完。 */
    val completed: Boolean = true,
    /** 指令意图；非指令事件为 null。 */
    val intent: VoiceCommandIntent? = null,
    /** 指令识别的置信度（0~1）。 */
    val confidence: Float = 0.0f,
    /** 指令是否命中。 */
    val matched: Boolean = false,
    /** 备注。 */
    val note: String = ""
)
