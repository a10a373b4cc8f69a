/*
 * Lists one window's dishes in one dining hall for one date.
 */
package com.cyrovio.schedule.core.data.campus

import java.time.LocalDate

data class DailyMenu(
    val date: LocalDate,
    val hallId: String,
    val windowId: String,
    val dishes: List<MenuDish> = emptyList(),
    val note: String = ""
)
