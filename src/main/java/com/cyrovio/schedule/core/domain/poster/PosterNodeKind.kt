/*
 * Element kinds a poster node can report through its kind property.
 */
package com.cyrovio.schedule.core.domain.poster

enum class PosterNodeKind {
    Rect,
    Circle,
    Line,
    Text,
    Gradient,
    Shadow,
    Group,
}
