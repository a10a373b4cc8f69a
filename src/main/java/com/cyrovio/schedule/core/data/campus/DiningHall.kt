package com.cyrovio.schedule.core.data.campus

/**
 * 食堂 / 取餐点。
 *
 * @param floors 楼层列表
 * @param hours 营业时间
 * @param paymentMethods 支付方式
 * @param avgWaitMinutes 平均等待时长（分钟）
 */
data class DiningHall(
    val id: String,
    val name: String,
    val building: String = "",
    val floors: List<String> = emptyList(),
    val hours: OpeningHours = OpeningHours(),
    val paymentMethods: List<String> = listOf("校园卡"),
    val avgWaitMinutes: Int = 0,
    val rating: Double = 0.0,
    val tags: List<String> = emptyList(),
    val phone: String = "",
    val specialities: List<String> = emptyList(),
)
