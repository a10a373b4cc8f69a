package com.cyrovio.schedule.core.data.campus

/**
 * Prices are whole cents. Tags alone can make a dish veggie even when vegetarian is false.
 */
data class MenuDish(
    val id: String,
    val windowId: String,
    val name: String,
    val priceCents: Long,
    val tags: List<String> = emptyList(),
    val allergens: List<String> = emptyList(),
    val vegetarian: Boolean = false,
    val description: String = "",
    val spicyLevel: Int = 0
) {
    // Vegetarian when flagged as such or when any tag contains "素".
    val veggie: Boolean get() = vegetarian || tags.any { it.contains("素", ignoreCase = true) }
}
