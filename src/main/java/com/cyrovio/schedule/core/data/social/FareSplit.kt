/*
 * Holds one fare split result; its label appends the remainder only when positive.
 */
package com.cyrovio.schedule.core.data.social

data class FareSplit(
    val totalFare: Int,
    val people: Int,
    val perPerson: Int,
    val remainder: Int,
    val driverPays: Boolean,
) {
    val perPersonText: String get() = "¥$perPerson" + if (remainder > 0) "（尾差 ¥$remainder）" else ""
}
