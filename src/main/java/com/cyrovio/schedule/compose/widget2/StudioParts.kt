/*
 * Stateless Compose pieces: a header row with an optional subtitle and badge, a selectable chip,
 * and centered loading and error placeholders. Each draws only from its parameters and the shared
 * Ds tokens (DsColor, DsType, DsShapes, DsElevation). Callers own all state, such as which chip is
 * active and when to switch between loading, error and content.
 */
package com.cyrovio.schedule.compose.widget2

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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsElevation
import com.cyrovio.schedule.compose.uikit.DsShapes
import com.cyrovio.schedule.compose.uikit.DsText
import com.cyrovio.schedule.compose.uikit.DsType

@Composable
fun StudioFieldHeader(
    title: String,
    subtitle: String? = null,
    badgeText: String? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all leftover width, so the badge keeps its natural size
        // at the right edge while the title is capped at one line.
        Column(modifier = Modifier.weight(1f)) {
            DsText(title, DsType.rowTitle, maxLines = 1)
            // A null, empty or whitespace-only subtitle is skipped along with its 3dp spacer, so
            // the header shrinks to the title line alone.
            if (!subtitle.isNullOrBlank()) {
                Spacer(Modifier.height(3.dp))
                DsText(subtitle, DsType.rowDesc, maxLines = 3)
            }
        }
        // Only null hides the badge here, unlike the subtitle check; an empty string still draws a
        // badge and its 8dp spacer.
        if (badgeText != null) {
            Spacer(Modifier.width(8.dp))
            DsBadge(badgeText, DsBadgeKind.Neutral)
        }
    }
}

@Composable
fun StudioChip(
    label: String,
    active: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(12.dp)
    // Order matters. Clip comes before background and clickable so the fill and ripple stay inside
    // the rounded shape. Padding comes last, so it insets only the label, and the whole 34dp-high
    // chip stays tappable.
    val chipModifier = modifier
        .height(34.dp)
        .clip(shape)
        .background(if (active) DsColor.primarySoft else DsColor.surface95)
        .border(DsElevation.hairline, if (active) DsColor.primary else DsColor.border, shape)
        .clickable(onClick = onClick)
        .padding(horizontal = 14.dp)
    androidx.compose.foundation.layout.Box(
        modifier = chipModifier,
        contentAlignment = Alignment.Center,
    ) {
        // The active state uses primary for both the text and the border on a primarySoft fill;
        // the inactive state uses body text on surface95.
        val textColor = if (active) DsColor.primary else DsColor.textBody
        DsText(label, DsType.badge.copy(color = textColor, fontWeight = FontWeight.Bold), maxLines = 1)
    }
}

@Composable
fun StudioLoadingState(message: String) {
    // Only a centered helper-styled message with generous vertical padding; no progress indicator
    // is drawn.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        DsText(message, DsType.helper)
    }
}

@Composable
fun StudioErrorState(message: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 36.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A 58dp square clipped to the pill shape, tinted errorSoft, holding an exclamation mark
        // in the error color.
        androidx.compose.foundation.layout.Box(
            modifier = Modifier
                .size(58.dp)
                .clip(DsShapes.pill)
                .background(DsColor.errorSoft),
            contentAlignment = Alignment.Center,
        ) {
            DsText("!", DsType.pageTitle.copy(color = DsColor.error), maxLines = 1)
        }
        // A fixed failure heading; the caller's message appears below it as detail.
        DsText("加载失败", DsType.title, maxLines = 2)
        // A blank or empty message falls back to a fixed retry hint, so the detail line is never
        // empty.
        DsText(
            message.ifBlank { "请稍后重试" },
            DsType.helper.copy(color = DsColor.errorText),
            maxLines = 4,
        )
    }
}
