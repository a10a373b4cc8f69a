/*
 * Outcome of an import commit: a success flag, entry counts and a message.
 */
package com.cyrovio.schedule.core.data.importing

data class ImportCommitResult(
    val success: Boolean,
    val written: Int,
    val added: Int,
    val merged: Int,
    val cleared: Int,
    val message: String
) {
    companion object {
        /**
         * Builds a failed result whose counts are all zero.
         */
        fun failure(message: String) = ImportCommitResult(false, 0, 0, 0, 0, message)
    }
}
