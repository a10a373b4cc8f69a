/*
 * Scan severity: BLOCKED wins over MASKED when both kinds of word hit.
 */
package com.cyrovio.schedule.core.data.social

enum class SensitiveLevel { CLEAN, MASKED, BLOCKED }
