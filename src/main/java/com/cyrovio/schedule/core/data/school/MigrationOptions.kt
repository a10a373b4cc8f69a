/*
 * Holds three switches that choose which profile settings a migration adopts. The defaults adopt
 * all three.
 */
package com.cyrovio.schedule.core.data.school

data class MigrationOptions(
    /** 是否用档案作息覆盖已有作息。 */
    val adoptSlots: Boolean = true,
    val adoptTermWeeks: Boolean = true,
    val adoptWeekStart: Boolean = true,
) {
    companion object {
        /** 不采用档案的作息、学期周数与周起始日。 */
        val CONSERVATIVE = MigrationOptions(false, false, false)
        /**
         * It has the same values as the default constructor.
         */
        val FULL = MigrationOptions(true, true, true)
    }
}
