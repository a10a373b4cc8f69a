/*
 * Turns a per-item key function into a lookup by index, where the index must fall within items.
 */
package com.cyrovio.schedule.compose.life2

class ClinicItemsKey14(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
