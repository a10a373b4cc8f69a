/*
 * Two kinds of period comparison, each carrying its display label.
 */
package com.cyrovio.schedule.core.domain.report

enum class ComparisonRelation(val label: String) {
    PREVIOUS("环比"),
    SAME_PERIOD("同比")
}
