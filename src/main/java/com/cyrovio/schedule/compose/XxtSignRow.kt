package com.cyrovio.schedule.compose

import com.cyrovio.schedule.core.network.XxtApi

/** [XxtSignRow] = 一条可在“签到”列表里展示/操作的签到：[activity] = 学习通 activity 记录本体；
 * [phase] = 阶段文案；[signLabel] = 行上签到按钮的文案；[courseName] = 行标题用的课程/活动名；
 * [timeText] = 时间行预格式化文案；[startAt]/[endAt] = 开始/结束时间戳。 */
internal data class XxtSignRow(
    val activity: XxtApi.XxtActivity,
    val phase: String,
    val signLabel: String,
    val courseName: String,
    val timeText: String,
    val startAt: Long,
    val endAt: Long,
)
