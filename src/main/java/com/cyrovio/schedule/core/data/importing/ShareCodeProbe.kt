/*
 * Gives importing code a single token check that is passed straight to ShareCode.
 */
package com.cyrovio.schedule.core.data.importing

import com.cyrovio.schedule.core.data.ShareCode

object ShareCodeProbe {
    /**
     * Returns ShareCode.isSdct1's result for the same text, unchanged.
     */
    fun isToken(text: String): Boolean = ShareCode.isSdct1(text)
}
