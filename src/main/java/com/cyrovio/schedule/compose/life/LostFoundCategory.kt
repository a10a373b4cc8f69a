/*
 * Lost-and-found categories, each carrying a Chinese text label, including ALL.
 */
package com.cyrovio.schedule.compose.life

enum class LostFoundCategory(val label: String) {
    ALL("全部"),
    LOST("寻物"),
    FOUND("招领"),
    CARD("证件"),
    ELECTRONIC("电子设备"),
    BOOK("书籍"),
    OTHER("其他")
}
