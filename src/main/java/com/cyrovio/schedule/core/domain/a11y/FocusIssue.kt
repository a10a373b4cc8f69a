package com.cyrovio.schedule.core.domain.a11y

/**
 * 焦点顺序审计发现的问题。
 *
 * @property message 人类可读的描述
 * @property severity true = 结构性错误，false = 提醒
 */
data class FocusIssue(
    val message: String,
    val severity: Boolean,
)
