/*
 * Lists the ways a pane can be pushed onto the stack and parses policy names case-insensitively.
 */
package com.cyrovio.schedule.core.domain.adaptive

/**
 * 栈推入策略。
 */
enum class PanePushPolicy {
    Stack,

    SingleTop,

    ReplaceTop,

    ClearStack;

    companion object {
        /**
         * Null or unrecognized names, such as "push", fall back to Stack.
         */
        fun fromName(raw: String?): PanePushPolicy =
            when (raw?.lowercase()) {
                "single_top", "singletop" -> SingleTop
                "replace_top", "replace", "replacetop" -> ReplaceTop
                "clear", "clearstack" -> ClearStack
                else -> Stack
            }
    }
}
