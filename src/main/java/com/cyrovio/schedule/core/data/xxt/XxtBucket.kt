/*
 * Each constant carries the Chinese display label for its group.
 */
package com.cyrovio.schedule.core.data.xxt

/** 按截止时间将任务分组展示。 */
enum class XxtBucket(val label: String) {
    DUE_SOON("即将截止"),
    THIS_WEEK("本周"),
    EARLIER("更早"),
    EXPIRED("已过期"),
}
