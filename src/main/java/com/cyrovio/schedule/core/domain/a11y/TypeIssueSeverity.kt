/*
 * Gives the severity of a TypeIssue, declared as Error, Warning, Info in that order.
 */
package com.cyrovio.schedule.core.domain.a11y

enum class TypeIssueSeverity { Error, Warning, Info }
