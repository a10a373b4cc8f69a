/*
 * Card account states, each with a Chinese display label.
 */
package com.cyrovio.schedule.core.data.campus

enum class CardAccountState(val label: String) { ACTIVE("正常"), LOST("已挂失"), FROZEN("已冻结"), EXPIRED("已过期"), REPLACED("已补办") }
