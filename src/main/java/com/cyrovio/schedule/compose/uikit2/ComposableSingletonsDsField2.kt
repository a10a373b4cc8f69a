/*
 * Holds composable lambdas for field glyphs in one object, each built once when the object
 * initializes and then reused. The cross is drawn in place in the helper text color, while minus
 * and plus call their own glyph composables.
 */
package com.cyrovio.schedule.compose.uikit2

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsColor

/**
 * @suppress
 */
internal object ComposableSingletonsDsField2 {
    val `xGlyph` = @Composable {
        val c = DsColor.textHelper
        androidx.compose.foundation.Canvas(androidx.compose.ui.Modifier.size(12.dp)) { val w = size.
        width
        // Endpoints sit 15% in from each edge and the stroke is 14% of the width, so for a width
        // of 100 the lines run from 15 to 85 and are 14 thick.
        val p1 = w * 0.15f
        val p2 = w * 0.85f
        val stroke = w * 0.14f
        drawLine(c, androidx.compose.ui.geometry.Offset(p1, p1), androidx.compose.ui.geometry.Offset(p2, p2), stroke, androidx.compose.ui.graphics.StrokeCap.Round
        )
        // The second diagonal mirrors the first, which completes the cross.
        drawLine(c, androidx.compose.ui.geometry.Offset(p2, p1), androidx.compose.ui.geometry.Offset(p1, p2), stroke, androidx.compose.ui.graphics.StrokeCap.Round
        )
        }
    }

    val `minusGlyph` = @Composable {
        com.cyrovio.schedule.compose.uikit2.DsMinusGlyph()
    }

    val `plusGlyph` = @Composable {
        com.cyrovio.schedule.compose.uikit2.DsPlusGlyph()
    }

}
