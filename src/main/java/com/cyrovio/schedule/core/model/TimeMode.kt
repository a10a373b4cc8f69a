/*
 * Two-valued enum choosing between SUMMER and WINTER modes.
 */
package com.cyrovio.schedule.core.model

enum class TimeMode {
    SUMMER,
    WINTER,
}
