package com.cyrovio.schedule.core.data.sync

/**
 * 字段合并策略。一份规则说明「同一行两侧各一份时，这个字段该听谁的」。
 */
enum class FieldPolicy(
    /** 展示用的名字。 */
    val label: String,
) {
    /** 按时间戳，谁新用谁。 */
    TimestampNewest("按时间取新"),

    /** 取非空的一侧。 */
    PreferNonEmpty("取非空值"),

    /** 总是本机的。 */
    PreferLocal("固定取本机"),

    /** 总是对方的。 */
    PreferRemote("固定取对方"),

    /** 文本取并集。 */
    UnionText("文本取并集"),

    /** 数值 — 取较大值。 */
    NumericMax("数字取大"),

    /** 数值 — 取较小值。 */
    NumericMin("数字取小"),

    /** 数值集合 — 取并集。 */
    NumericSetUnion("数字集合取并集"),

    /** 两侧都有值且不同时不替用户选，交给用户手动选择。 */
    ManualOnly("必须手动选择"),
}
