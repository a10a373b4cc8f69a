/*
 * Each gender restriction constant carries the text label shown for it.
 */
package com.cyrovio.schedule.core.data.social

/** 性别限制：不限 / 仅女生 / 仅男生 */
enum class GenderLimit(val label: String) {
    ANY("不限"),
    FEMALE_ONLY("仅女生"),
    MALE_ONLY("仅男生")
}
