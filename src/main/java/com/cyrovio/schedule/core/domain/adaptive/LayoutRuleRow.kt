/*
 * Each row of the rule matrix holds a condition, its result and detail text.
 */
package com.cyrovio.schedule.core.domain.adaptive

data class LayoutRuleRow(val condition: String, val result: String, val detail: String, val kind: LayoutRuleKind)
