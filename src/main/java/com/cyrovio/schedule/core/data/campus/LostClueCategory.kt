/*
 * Fixed set of item categories for clues, each carrying a display label.
 */
package com.cyrovio.schedule.core.data.campus

enum class LostClueCategory(val label: String) {
    CARD("证件"),
    ELECTRONIC("电子设备"),
    BOOK("书籍"),
    KEY("钥匙"),
    CLOTHING("衣物"),
    UMBRELLA("雨具"),
    OTHER("其他")
}
