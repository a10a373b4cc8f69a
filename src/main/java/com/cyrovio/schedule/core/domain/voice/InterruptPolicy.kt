/*
 * Each policy pairs a short Chinese label with a longer Chinese description of its effect on
 * current reading.
 */
package com.cyrovio.schedule.core.domain.voice

/**
 * 中断策略：
 *  - [RespectCurrent]：尊重当前朗读，新提醒排队；
 *  - [AlwaysInterrupt]：任何新项目都立刻打断当前朗读（插播优先）；
 *  - [Queue]：仅排队，永不打断。
 */
enum class InterruptPolicy(val label: String, val description: String) {
    RespectCurrent("尊重当前朗读", "普通提醒排队，等当前句子读完"),
    AlwaysInterrupt("立即插播", "任何提醒都立刻打断当前朗读"),
    Queue("只排队", "所有提醒都排到队尾，不打断"),
}
