/*
 * Key function that returns null for every item, ignoring its argument.
 */
package com.cyrovio.schedule.compose.life2

internal object EmergencyItemDefaultKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
