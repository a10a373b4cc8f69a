/*
 * Enumerates the roles that a TypeIssue may point to; that role field may also be null.
 */
package com.cyrovio.schedule.core.domain.a11y

/** Typography role identifiers. */
enum class TypeRole {
    Display,
    PageTitle,
    Title,
    SectionTitle,
    Body,
    BodyEmphasis,
    Label,
    LabelStrong,
    Caption,
    Overline,
    Numeric,
    Mono,
}
