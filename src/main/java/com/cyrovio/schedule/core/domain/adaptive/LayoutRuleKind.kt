/*
 * These values group catalog rows so that rowsFor can select them.
 */
package com.cyrovio.schedule.core.domain.adaptive

enum class LayoutRuleKind {
    Width, Height, Fold, Accessibility, Preference, Content
}
