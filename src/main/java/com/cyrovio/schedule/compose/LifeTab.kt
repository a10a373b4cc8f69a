/*
 * Lists the life-service tabs, each pairing a key string with a display label.
 */
package com.cyrovio.schedule.compose

enum class LifeTab(val key: String, val label: String) {
    YKT("ykt", "一卡通"),
    ELECTRIC("electric", "电费"),
    ORDERS("orders", "待交/订单"),
    WASHING("washing", "洗衣机"),
    TRANSACTIONS("transactions", "明细"),
}
