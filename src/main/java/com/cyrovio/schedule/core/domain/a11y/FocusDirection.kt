/*
 * Four focus moves: relative Next and Previous, and absolute First and Last.
 */
package com.cyrovio.schedule.core.domain.a11y

enum class FocusDirection { Next, Previous, First, Last }
