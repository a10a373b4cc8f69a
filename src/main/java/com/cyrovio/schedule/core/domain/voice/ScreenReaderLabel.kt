/*
 * Describes a UI element for screen readers by role and name, plus optional state, value, hint and
 * position. It turns into spoken text through ScreenReaderLabels.compose, and withHint returns a
 * changed copy.
 */
package com.cyrovio.schedule.core.domain.voice

data class ScreenReaderLabel(
    val role: LabelRole,
    val name: String,
    val state: LabelState? = null,
    val value: String? = null,
    val hint: String? = null,
    val position: Int? = null,
    val total: Int? = null,
    val extra: String? = null
) {
    /**
     * List items count as interactive alongside the controls, and the set is rebuilt on each
     * access.
     */
    val isInteractive: Boolean
        get() = role in setOf(
            LabelRole.Button,
            LabelRole.Link,
            LabelRole.Tab,
            LabelRole.Switch,
            LabelRole.Slider,
            LabelRole.ComboBox,
            LabelRole.SearchField,
            LabelRole.ListItem
        )

    fun text(locale: LabelLocale = LabelLocale.Chinese): String =
        ScreenReaderLabels.compose(this, locale)

    fun withHint(newHint: String?): ScreenReaderLabel = copy(hint = newHint)
}
