/*
 * Stages of a purchase request, each carrying a display label string.
 */
package com.cyrovio.schedule.core.data.campus

enum class PurchaseState(val label: String) {
    SUBMITTED("待审核"),
    ACCEPTED("已采纳"),
    ORDERED("已采购"),
    REJECTED("未采纳"),
    DELIVERED("已到馆"),
}
