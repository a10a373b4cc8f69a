/*
 * EdgeInsets is an immutable four-edge inset value in dp. Every combining operation
 * (component-wise max, sum, subtraction clamped at zero, uniform growth, edge masking) builds a
 * new instance and never changes the receiver, so values can be shared freely. The companion
 * factories pass their inputs through sanitizeInset, while the primary constructor stores whatever
 * it is given.
 */
package com.cyrovio.schedule.core.domain.adaptive

/**
 * Insets value type.
 *
 * All values are in **dp**, not px.
 */
data class EdgeInsets(
    val left: Float = 0f,
    val top: Float = 0f,
    val right: Float = 0f,
    val bottom: Float = 0f,
) {
    /**
     * Sums the opposite edges, e.g. left 8 and right 12 give 20.
     */
    val horizontal: Float get() = left + right
    val vertical: Float get() = top + bottom

    /**
     * Float == is an IEEE comparison here, so -0f counts as zero, while a NaN edge makes this
     * false.
     */
    val isZero: Boolean get() = left == 0f && top == 0f && right == 0f && bottom == 0f

    /**
     * True if any component is NaN / infinite / negative.
     */
    val isMalformed: Boolean
        get() {
            listOf(left, top, right, bottom).forEach {
                // This return leaves the getter itself at the first bad edge; for example, top =
                // -1f gives true without checking right or bottom.
                if (it.isNaN() || it.isInfinite() || it < 0f) return true
            }
            return false
        }

    /** Component-wise max. */
    fun union(other: EdgeInsets): EdgeInsets = EdgeInsets(
        left = maxOf(left, other.left),
        top = maxOf(top, other.top),
        right = maxOf(right, other.right),
        bottom = maxOf(bottom, other.bottom),
    )

    /** Component-wise sum. */
    operator fun plus(other: EdgeInsets): EdgeInsets = EdgeInsets(
        left = left + other.left,
        top = top + other.top,
        right = right + other.right,
        bottom = bottom + other.bottom,
    )

    /** Component-wise subtraction clamped to 0. */
    fun subtract(other: EdgeInsets): EdgeInsets = EdgeInsets(
        left = maxOf(0f, left - other.left),
        top = maxOf(0f, top - other.top),
        right = maxOf(0f, right - other.right),
        bottom = maxOf(0f, bottom - other.bottom),
    )

    /** Add the amount to every edge; a non-finite amount counts as 0. */
    fun inflate(amountDp: Float): EdgeInsets {
        // Only NaN and infinity are replaced. A finite negative amount still applies, so
        // inflate(-5f) on 2dp edges gives -3dp on each edge.
        val safe = if (amountDp.isNaN() || amountDp.isInfinite()) 0f else amountDp
        return EdgeInsets(
            left = left + safe,
            top = top + safe,
            right = right + safe,
            bottom = bottom + safe,
        )
    }

    /** Replace any malformed component with 0. */
    fun sanitized(): EdgeInsets = EdgeInsets(
        left = sanitizeInset(left),
        top = sanitizeInset(top),
        right = sanitizeInset(right),
        bottom = sanitizeInset(bottom),
    )

    /** Apply only the edges flagged true; zero out the rest. */
    fun only(
        left: Boolean = false,
        top: Boolean = false,
        right: Boolean = false,
        bottom: Boolean = false,
    ): EdgeInsets = EdgeInsets(
        left = if (left) this.left else 0f,
        top = if (top) this.top else 0f,
        right = if (right) this.right else 0f,
        bottom = if (bottom) this.bottom else 0f,
    )

    /** Human-readable single string. */
    fun describe(): String =
        "l=${this.left.round1()} t=${this.top.round1()} r=${this.right.round1()} b=${this.bottom.round1()}"

    companion object {
        /**
         * Equal to EdgeInsets() under data-class equality, because every default is 0f.
         */
        val Zero: EdgeInsets = EdgeInsets(0f, 0f, 0f, 0f)

        fun all(valueDp: Float): EdgeInsets {
            val safe = sanitizeInset(valueDp)
            return EdgeInsets(safe, safe, safe, safe)
        }

        /**
         * symmetric(16f, 8f) puts the sanitized 16 on left and right and the sanitized 8 on top
         * and bottom.
         */
        fun symmetric(horizontalDp: Float = 0f, verticalDp: Float = 0f): EdgeInsets =
            EdgeInsets(
                left = sanitizeInset(horizontalDp),
                top = sanitizeInset(verticalDp),
                right = sanitizeInset(horizontalDp),
                bottom = sanitizeInset(verticalDp),
            )

        /**
         * The other three edges keep their 0f defaults.
         */
        fun top(valueDp: Float): EdgeInsets = EdgeInsets(top = sanitizeInset(valueDp))
        fun bottom(valueDp: Float): EdgeInsets = EdgeInsets(bottom = sanitizeInset(valueDp))
    }
}
