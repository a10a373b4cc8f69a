/*
 * Favorite groups, each paired with a fixed display label.
 */
package com.cyrovio.schedule.compose.xxt

enum class XxtFavoriteGroup(val label: String) {
    All("\u5168\u90e8"),
    Work("\u4f5c\u4e1a"),
    Exam("\u8003\u8bd5"),
    Discussion("\u8ba8\u8bba"),
}
