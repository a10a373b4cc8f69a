/*
 * Top-up and payment channels for the card, each with a display label.
 */
package com.cyrovio.schedule.core.data.campus

enum class CardChannel(val label: String) {
    CAMPUS_COUNTER("窗口充值"),
    ALIPAY("支付宝"),
    WECHAT("微信"),
    BANK_TRANSFER("银行代扣"),
    MOBILE_BANK("手机银行"),
    ONLINE_PAY("线上缴费"),
}
