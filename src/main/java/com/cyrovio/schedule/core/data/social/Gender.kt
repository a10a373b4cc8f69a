/*
 * Lists gender choices, each carrying the Chinese label shown for it.
 */
package com.cyrovio.schedule.core.data.social

enum class Gender(val label: String) { FEMALE("女"), MALE("男"), UNSET("未设置") }
