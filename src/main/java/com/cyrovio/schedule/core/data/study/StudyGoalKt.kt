/*
 * Extension helpers on StudyGoal: whether the goal's due date is a given day, and a rounded text
 * of its remaining share.
 */
@file:JvmName("StudyGoalKt")

package com.cyrovio.schedule.core.data.study

import java.time.LocalDateTime
import kotlin.math.roundToInt

/** 目标是否在给定时刻当天到期——到期不等于已达成 */
fun StudyGoal.isDueToday(now: LocalDateTime): Boolean =
    dueDate == now.toLocalDate()

/**
 * 剩余百分比文本，已达成为「0%」。
 */
fun StudyGoal.remainingPercentText(): String {
    // progress() is clamped to 0..1, so left stays in 0..100; e.g. progress 0.374 gives 62.6,
    // shown as 63%.
    val left = (1f - progress()) * 100
    return "${left.roundToInt()}%"
}
