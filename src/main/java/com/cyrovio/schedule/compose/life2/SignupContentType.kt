/*
 * Turns a per-record content-type function into an index lookup that reads the record at that list
 * position.
 */
package com.cyrovio.schedule.compose.life2

import com.cyrovio.schedule.core.data.campus.SignupRecord

private class SignupContentType(
    private val contentType: (SignupRecord) -> Any?,
    private val items: List<SignupRecord>,
) : (index: Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
