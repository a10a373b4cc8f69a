package com.cyrovio.schedule.core.data.social

/** 对当前用户可见的一项联系方式，值已脱敏。 */
data class VisibleContact(val kind: ContactKind, val label: String, val maskedValue: String)
