package com.cyrovio.schedule.core.domain.adaptive

/** 多窗口规则表的一行只读数据。 */
data class MultiWindowRuleRow(
    val mode: String,
    val chrome: String,
    val paneCap: Int,
    val refresh: String,
    val note: String,
)
