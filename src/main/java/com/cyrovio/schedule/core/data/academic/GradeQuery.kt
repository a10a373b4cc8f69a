/*
 * Rounds a Double to two decimal places, so 3.14159 becomes 3.14.
 */
package com.cyrovio.schedule.core.data.academic

internal fun Double.round2(): Double = Math.round(this * 100.0) / 100.0
