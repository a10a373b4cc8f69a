/*
 * Turns a per-item content-type function into a lookup by index, where the index must fall within
 * items.
 */
package com.cyrovio.schedule.compose.life2

class ClinicItemsContentType15(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
