/*
 * Describes one dining stall, linked to its hall through hallId, with a price range in cents and
 * optional lists.
 */
package com.cyrovio.schedule.core.data.campus

/** 一个档口（窗口） */
data class DiningWindow(
    val id: String,
    val hallId: String,
    val name: String,
    val category: DiningCategory,
    val priceLowCents: Long,
    val priceHighCents: Long,
    val signatureDishes: List<String> = emptyList(),
    val tags: List<String> = emptyList(),
    val businessDays: List<String> = emptyList(),
) {
    /**
     * Both ends are inclusive: with 800..1500, a price of 1500 passes; a low above the high
     * matches nothing.
     */
    fun covers(priceCents: Long): Boolean = priceCents in priceLowCents..priceHighCents
}
