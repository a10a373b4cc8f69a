/*
 * Holds one typography finding: a severity, an optional role and a message.
 */
package com.cyrovio.schedule.core.domain.a11y

data class TypeIssue(
    val severity: TypeIssueSeverity,
    val role: TypeRole?,
    val message: String,
)
