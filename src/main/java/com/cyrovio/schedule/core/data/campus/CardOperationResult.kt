/*
 * Wraps a card operation's state, message and optional payload; ok is true only for OK.
 */
package com.cyrovio.schedule.core.data.campus

data class CardOperationResult<T>(val state: CardOperationState, val message: String, val payload: T? = null) {
    val ok: Boolean get() = state == CardOperationState.OK
    companion object {
        fun <T> success(message: String, payload: T? = null) = CardOperationResult(CardOperationState.OK, message, payload)
        /**
         * A failure result never carries a payload.
         */
        fun <T> failure(state: CardOperationState, message: String) = CardOperationResult<T>(state, message)
    }
}
