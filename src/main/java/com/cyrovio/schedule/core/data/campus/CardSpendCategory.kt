/*
 * Lists the categories a card transaction can be filed under, each with a display label.
 */
package com.cyrovio.schedule.core.data.campus

/** 交易分项。 */
enum class CardSpendCategory(val label: String) {
    MEAL("餐饮"),
    BOOK("图书"),
    DORM("宿舍"),
    LAUNDRY("洗浴"),
    TUITION("学费"),
    MEDICAL("医疗"),
    RECREATION("运动"),
    TRANSFER("转账"),
    OTHER("其他"),
}
