package com.cyrovio.schedule.core.domain.voice

/**
 * 指令槽位：从用户语句中抽取的一个参数值。
 *
 * @property type 槽位类型。
 * @property raw 用户实际说出的原文。
 * @property normalized 规范化后的值。
 * @property start 槽位在原文中的起始偏移。
 * @property end 槽位在原文中的结束偏移。
 */
data class CommandSlot(
    val type: CommandSlotType,
    val raw: String,
    val normalized: String,
    val start: Int,
    val end: Int,
) {
    /** 便捷访问：将 normalized 转为 Int。 */
    val intValue: Int? get() = normalized.toIntOrNull()

    /** 便捷访问：将 normalized 转为 Float。 */
    val floatValue: Float? get() = normalized.toFloatOrNull()
}
