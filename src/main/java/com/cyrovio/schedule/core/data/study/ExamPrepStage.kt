package com.cyrovio.schedule.core.data.study

/**
 * 备考时间轴的一个阶段。
 *
 * @param title 阶段名称
 * @param detail 这一阶段该做什么
 * @param leadDays 距离考试还有多少天时进入这一阶段
 * @param done 是否已完成
 */
data class ExamPrepStage(
    val title: String,
    val detail: String,
    val leadDays: Int,
    val done: Boolean
)
