package com.cyrovio.schedule.core.data.campus

/** 尾号数字加一（9 回绕为 0），非数字尾号保持不变 */
internal fun bumpCardNo(cardNo: String): String {
    if (cardNo.isEmpty()) return "0001"
    val last = cardNo.last()
    if (last.isDigit()) {
        // No carry: "1239" becomes "1230", not "1240".
        val next = ('0' + (last - '0' + 1) % 10)
        return cardNo.dropLast(1) + next
    }
    return cardNo
}
