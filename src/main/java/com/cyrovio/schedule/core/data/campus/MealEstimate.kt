/*
 * Pairs the chosen dishes with their total and a suggested top-up, both held as Long cents.
 */
package com.cyrovio.schedule.core.data.campus

data class MealEstimate(val items: List<MenuDish>, val totalCents: Long, val suggestedTopUpCents: Long)
