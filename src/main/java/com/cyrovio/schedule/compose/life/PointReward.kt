/*
 * Describes a reward costing points, sold out once stock reaches zero or below.
 */
package com.cyrovio.schedule.compose.life

data class PointReward(
    val id: String,
    val name: String,
    val cost: Int,
    val stock: Int,
    val description: String = ""
) {
    val soldOut: Boolean get() = stock <= 0
}
