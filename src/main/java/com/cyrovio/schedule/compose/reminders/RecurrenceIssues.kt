package com.cyrovio.schedule.compose.reminders

/** 重复规则校验结果：errors 为错误，hints 为提示。 */
private data class RecurrenceIssues(val errors: List<String>, val hints: List<String>)
