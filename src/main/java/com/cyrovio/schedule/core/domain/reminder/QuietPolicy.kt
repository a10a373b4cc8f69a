package com.cyrovio.schedule.core.domain.reminder

/**
 * 提醒落在静默时段内时的处置策略。
 *
 * - [RESPECT] —— 顺延到静默结束；
 * - [ALLOW] —— 照常触发，不顺延。
 */
enum class QuietPolicy { RESPECT, ALLOW }
