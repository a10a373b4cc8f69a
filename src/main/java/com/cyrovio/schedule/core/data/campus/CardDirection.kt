/*
 * Marks a card transaction as income or expense.
 */
package com.cyrovio.schedule.core.data.campus

enum class CardDirection(val label: String) { INCOME("收入"), EXPENSE("支出") }
