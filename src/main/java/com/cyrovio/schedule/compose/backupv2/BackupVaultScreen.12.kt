package com.cyrovio.schedule.compose.backupv2

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsCheckbox
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsRadius
import com.cyrovio.schedule.compose.uikit.DsType

// A single policy option row with a checkbox, a title and a description;
// tapping the row or the checkbox runs its click handler.
@Composable
private fun PolicyOption(
    title: String,
    description: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // One shape is shared by clip and border so their corners match.
    val shape = RoundedCornerShape(DsRadius.input)
    // Clip comes before background and clickable so the fill and press ripple stay inside the
    // rounded corners; padding comes last so the tap area covers the padded edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (selected) DsColor.primarySoft else DsColor.bgPress.copy(alpha = 0.4f))
            .border(1.dp, if (selected) DsColor.primary else DsColor.border, shape)
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The new checked value is ignored and onClick is called, so the caller decides the next
        // state and the box always shows selected.
        DsCheckbox(checked = selected, onCheckedChange = { onClick() })
        Spacer(Modifier.width(10.dp))
        // Weight gives the text the width left after the checkbox, so long text wraps instead of
        // pushing the row wider.
        Column(Modifier.weight(1f)) {
            // The title is held to one line with no ellipsis, so extra text is cut off.
            Text(
                title,
                maxLines = 1,
                style = DsType.rowTitle.copy(color = if (selected) DsColor.primary else DsColor.textTitle),
            )
            Spacer(Modifier.height(2.dp))
            Text(description, style = DsType.rowDesc, maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
    }
}
