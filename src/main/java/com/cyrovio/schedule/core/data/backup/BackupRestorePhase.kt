/*
 * Stages of a restore, each with a string form; DONE and FAILED count as finished.
 */
package com.cyrovio.schedule.core.data.backup

enum class BackupRestorePhase(val wire: String) {
    VERIFY("verify"),

    APPLY("apply"),

    DONE("done"),

    FAILED("failed");

    val finished: Boolean get() = this == DONE || this == FAILED

    companion object {
        /**
         * Case-sensitive match; null or unrecognised text returns null.
         */
        fun fromWire(raw: String?): BackupRestorePhase? = entries.firstOrNull { it.wire == raw }
    }
}
