/*
 * Holds per-sex pass and excellence thresholds for one fitness metric and tests a value against
 * them, comparing upward or downward by the given kind's higherIsBetter flag.
 */
package com.cyrovio.schedule.compose.life

data class FitnessStandard(
    val kind: FitnessMetricKind,
    val qualifiedMale: Double,
    val qualifiedFemale: Double,
    val upperMale: Double? = null,
    val upperFemale: Double? = null,
    val excellentMale: Double? = null,
    val excellentFemale: Double? = null
) {
    /**
     * Example: male, higher-is-better, qualified 10, upper 20: a value of 15 passes and 25 fails;
     * a null upper bound means no ceiling.
     */
    fun isQualified(kind: FitnessMetricKind, value: Double, male: Boolean): Boolean {
        val qualified = if (male) qualifiedMale else qualifiedFemale
        val upper = if (male) upperMale else upperFemale
        return when (kind.higherIsBetter) {
            true -> value >= qualified && (upper == null || value <= upper)
            false -> value <= qualified && (upper == null || value <= upper)
        }
    }

    fun isExcellent(kind: FitnessMetricKind, value: Double, male: Boolean): Boolean {
        val excellent = if (male) excellentMale else excellentFemale
        // With no excellent threshold for that sex, no value is excellent.
        if (excellent == null) return false
        return if (kind.higherIsBetter) value >= excellent else value <= excellent
    }
}
