/*
 * Mutable holder for the labelled parts of one cell; hasAny turns true once any field except text
 * is set.
 */
package com.cyrovio.schedule.core.data.importing

internal class LabeledFields {
    var day: String? = null
    var sections: String? = null
    var weeks: String? = null
    var position: String? = null
    var teacher: String? = null
    var note: String? = null
    var text: String = ""
    val hasAny: Boolean get() = day != null || sections != null || weeks != null || position != null || teacher != null || note != null
}
