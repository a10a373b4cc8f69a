/*
 * Book categories, each with a Chinese display label; OTHER is BookItem's default category.
 */
package com.cyrovio.schedule.core.data.campus

/** 图书分类。 */
enum class BookCategory(val label: String) {
    COMPUTER("计算机"),
    LITERATURE("文学"),
    HISTORY("历史"),
    SCIENCE("自然科学"),
    LANGUAGE("语言"),
    ART("艺术"),
    ECONOMY("经济管理"),
    OTHER("综合"),
}
