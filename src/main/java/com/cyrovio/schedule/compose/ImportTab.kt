/*
 * Import methods, each with a short id, a display label and a hint telling the user which input to
 * supply.
 */
package com.cyrovio.schedule.compose

internal enum class ImportTab(val id: String, val label: String, val hint: String) {
    JW("jw", "教务系统", "输入学号与教务密码，登录后抓取本学期课表（教务系统仅校园网/VPN 可达）"),
    HTML("html", "教务 HTML", "把教务「我的课表」页面源码整段粘贴进来（含 <table> 标签）"),
    JSON("json", "JSON", "粘贴 SleepDown / shiguang(WakeUp) / 星链 风格 JSON，或含 courses 的 JSON"),
    ICS("ics", "ICS 文件", "从文件管理器选择 .ics 日历文件导入"),
    AI("ai", "AI 文本", "粘贴 AI 输出的键值块 / 竖线行 / 自然语言课表文本"),
    TOKEN("token", "SDCT1 口令", "粘贴 SDCT1 分享口令（首行 SDCT1，含 T= / P= / C=）"),
}
