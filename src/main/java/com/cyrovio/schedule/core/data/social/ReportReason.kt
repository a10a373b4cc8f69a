package com.cyrovio.schedule.core.data.social

/**
 * Lists the reasons a user can pick when reporting, each with a display label.
 */
enum class ReportReason(val label: String) {
    SPAM("垃圾广告"),
    ABUSE("人身攻击"),
    FALSE_INFO("不实信息"),
    PRIVACY("泄露隐私"),
    IRRELEVANT("与课程无关"),
    OTHER("其他")
}
