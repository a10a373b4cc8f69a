/*
 * Marks whether a points movement adds to or takes from a balance.
 */
package com.cyrovio.schedule.compose.life

enum class PointFlow {
    EARN,
    SPEND
}
