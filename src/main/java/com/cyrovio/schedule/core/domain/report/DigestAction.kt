/*
 * One suggested action in a digest, with title, detail, tag and numeric priority.
 */
package com.cyrovio.schedule.core.domain.report

data class DigestAction(
    val title: String,
    val detail: String,
    val tag: String,
    val priority: Int,
)
