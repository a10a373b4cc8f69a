/*
 * Lists the loan statuses, each paired with a Chinese display label.
 */
package com.cyrovio.schedule.core.data.campus

enum class LoanState(val label: String) {
    ON_LOAN("借阅中"),
    DUE_SOON("即将到期"),
    OVERDUE("已逾期"),
    RETURNED("已归还"),
}
