/*
 * Supplies the kind for each ContactHandle; the declaration order fixes ordinal and values()
 * order.
 */
package com.cyrovio.schedule.core.data.social

/** 联系方式种类及其显示标签。 */
enum class ContactKind(val label: String) {
    WECHAT("微信"),
    QQ("QQ"),
    PHONE("手机"),
    EMAIL("邮箱"),
    DORM("宿舍"),
}
