/*
 * Six lifecycle states of a queued operation, each carrying a display label.
 */
package com.cyrovio.schedule.core.data.remote

/** 一条队列记录的生命周期。 */
enum class OperationState(val label: String) {
    Pending("待发送"),
    InFlight("发送中"),
    Done("已完成"),
    Failed("失败待重试"),
    Dead("已放弃"),
    Cancelled("已取消"),
}
