/*
 * Supplies a key function that returns null for every item, shared through one INSTANCE.
 */
package com.cyrovio.schedule.compose.life2

import kotlin.jvm.internal.Lambda

// Maps every item to null.
class NullItemKey : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null

    companion object {
        @JvmField
        val INSTANCE = NullItemKey()
    }
}
