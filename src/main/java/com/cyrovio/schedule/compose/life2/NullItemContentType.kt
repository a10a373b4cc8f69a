/*
 * A singleton function object with no state, so one instance can serve every list.
 */
package com.cyrovio.schedule.compose.life2

/** 默认 contentType：任何条目都返回 null。 */
private object NullItemContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
