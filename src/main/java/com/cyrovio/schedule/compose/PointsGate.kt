/*
 * Sealed result with three cases: proceed, need email, or blocked with a message.
 */
package com.cyrovio.schedule.compose

sealed interface PointsGate {
    data object Proceed : PointsGate
    data object NeedEmail : PointsGate
    data class Blocked(val message: String) : PointsGate
}
