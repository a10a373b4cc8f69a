package com.cyrovio.schedule.core.domain.a11y

/**
 * Language used for semantics strings; picks the matching word for a role or
 * a state.
 */
enum class ScriptLocale {
    Chinese,
    English;

    /**
     * Both whens are exhaustive, so a new locale needs a branch in each.
     */
    fun roleWord(role: A11yRole): String = when (this) {
        Chinese -> role.wordZh()
        English -> role.wordEn()
    }

    fun stateWord(state: A11yState): String = when (this) {
        Chinese -> state.wordZh()
        English -> state.wordEn()
    }
}
