/*
 * Holds one search result: the matched document, its total score, per-field scores, highlight
 * spans and a recency boost.
 */
package com.cyrovio.schedule.core.domain.search

data class SearchHit(
    val doc: SearchDoc,
    val score: Double,
    val fieldScores: Map<SearchField, Double> = emptyMap(),
    val highlights: List<Highlight> = emptyList(),
    val recencyBoost: Double = 0.0
) {
    /**
     * Highlight ends are exclusive, so start 2 and end 5 cover indices 2 to 4.
     */
    fun rangesOf(field: SearchField): List<IntRange> {
        return highlights
            .filter { it.field == field }
            .map { it.start until it.end }
    }

    fun highlighted(field: SearchField, index: Int): Boolean {
        return highlights.any {
            it.field == field && index in it.start until it.end
        }
    }
}
