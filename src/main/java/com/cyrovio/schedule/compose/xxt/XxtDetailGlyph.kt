/*
 * Named set of detail icon kinds; declaration order fixes each constant's ordinal.
 */
package com.cyrovio.schedule.compose.xxt

enum class XxtDetailGlyph {
    Back,
    Attach,
    Share,
    Pin,
    Star,
    Search,
    Trash,
    Calendar,
    Trophy,
    Chat,
    Edit,
    Person,
    Download,
    Clock,
    Check,
}
