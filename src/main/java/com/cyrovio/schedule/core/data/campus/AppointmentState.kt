package com.cyrovio.schedule.core.data.campus

/** 预约状态。 */
enum class AppointmentState(val label: String) { PENDING("待确认"), CONFIRMED("已确认"), COMPLETED("已就诊"), CANCELLED("已取消"), NO_SHOW("爽约") }
