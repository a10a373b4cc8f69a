/*
 * Lists the outcomes a card operation can report, each paired with a display label for the user.
 */
package com.cyrovio.schedule.core.data.campus

/** 卡务操作结果状态，[label] 为展示文案。 */
enum class CardOperationState(val label: String) {
    OK("成功"),
    NO_ACCOUNT("未开户"),
    CARD_LOST("卡片已挂失"),
    CARD_FROZEN("卡片已冻结"),
    INVALID_AMOUNT("金额不合法"),
    LIMIT_EXCEEDED("超出单笔限额"),
    TOO_FREQUENT("操作过于频繁"),
    UNKNOWN_TRANSACTION("找不到该笔交易"),
}
