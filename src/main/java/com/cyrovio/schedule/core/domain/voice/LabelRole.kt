/*
 * Fifteen control roles, each with a Chinese term in zh and a lowercase English term in en,
 * matching the two LabelLocale values Chinese and English.
 */
package com.cyrovio.schedule.core.domain.voice

/**
 * Control role with its Chinese and English wording.
 */
enum class LabelRole(val zh: String, val en: String) {
    Button("按钮", "button"),
    Link("链接", "link"),
    Heading("标题", "heading"),
    List("列表", "list"),
    ListItem("列表项", "list item"),
    Tab("标签", "tab"),
    Switch("开关", "switch"),
    Slider("滑块", "slider"),
    ComboBox("选择框", "combo box"),
    Status("状态", "status"),
    Group("分组", "group"),
    Card("卡片", "card"),
    Text("文本", "text"),
    SearchField("搜索框", "search field"),
    Dialog("对话框", "dialog"),
}
