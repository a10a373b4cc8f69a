/*
 * Behaves like NullItemContentType: it returns null whatever argument it receives.
 */
package com.cyrovio.schedule.compose.life2

private object NullItemContentTypeLoan : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
