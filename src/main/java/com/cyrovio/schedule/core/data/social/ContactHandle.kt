/*
 * Pairs one contact kind with its value as free text.
 */
package com.cyrovio.schedule.core.data.social

data class ContactHandle(
    val kind: ContactKind,
    val value: String,
)
