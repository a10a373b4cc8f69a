/*
 * One text run carrying a type role (Body by default), a bold flag and a nullable color.
 */
package com.cyrovio.schedule.compose.uikit2

import androidx.compose.ui.graphics.Color
import com.cyrovio.schedule.core.domain.a11y.TypeRole

data class DsTextSegment(
    val text: String,
    val role: TypeRole = TypeRole.Body,
    val bold: Boolean = false,
    val color: Color? = null,
)
