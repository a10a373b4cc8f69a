/*
 * Lists recharge order states, each paired with a Chinese display label.
 */
package com.cyrovio.schedule.core.data.campus

enum class RechargeState(val label: String) {
    PENDING("待支付"),
    PAID("已到账"),
    FAILED("支付失败"),
    REFUNDED("已退款"),
}
