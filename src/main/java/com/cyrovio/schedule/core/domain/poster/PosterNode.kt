/*
 * Base for poster elements; subclasses report kind and alpha, defaulting to Rect and fully opaque.
 */
package com.cyrovio.schedule.core.domain.poster

sealed class PosterNode {
    abstract val id: String
    open val kind: PosterNodeKind
        get() = PosterNodeKind.Rect
    abstract val bounds: PosterBox
    open val alpha: Float
        get() = 1f

    open fun asText(): PosterTextNode? = null
}
