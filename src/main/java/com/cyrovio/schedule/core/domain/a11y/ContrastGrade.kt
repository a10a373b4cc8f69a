package com.cyrovio.schedule.core.domain.a11y

/**
 * passes compares minRatio values, not declaration order, so Fail at 0.0 passes only Fail.
 */
enum class ContrastGrade(val minRatio: Double) {
    /** < 3.0 — below every grade. */
    Fail(0.0),
    /** ≥ 3.0 — large text / UI components only. */
    AaLarge(3.0),
    /** ≥ 4.5 — the standard body-text bar. */
    Aa(4.5),
    /** ≥ 7.0 — the highest grade. */
    Aaa(7.0),
    ;

    /** Whether this grade meets or beats [other]. */
    fun passes(other: ContrastGrade): Boolean = minRatio >= other.minRatio
}
