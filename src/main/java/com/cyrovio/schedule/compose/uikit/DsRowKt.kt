/*
 * Lays out a full-width block with a title row above a body line capped at twelve lines, where the
 * compact flag only switches the horizontal padding and the vertical padding stays 14.dp.
 */
package com.cyrovio.schedule.compose.uikit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// DsInfoRow stacks a title, an optional badge and a helper line.
@Composable
fun DsInfoRow(
  title: String,
  body: String,
  modifier: Modifier = Modifier,
  badgeText: String? = null,
  compact: Boolean = false,
) {
  Column(
    modifier = modifier.fillMaxWidth().padding(horizontal = if (compact) DsRowMetric.hPaddingCompact else DsRowMetric.hPadding, vertical = 14.dp),
    verticalArrangement = Arrangement.spacedBy(6.dp),
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      DsText(title, DsType.rowTitle)
      // A null badgeText drops both the badge and its 6.dp spacer, so the title sits alone, while
      // an empty string still draws a badge.
      if (badgeText != null) {
        Spacer(Modifier.width(6.dp))
        DsBadge(badgeText, DsBadgeKind.Primary)
      }
    }
    DsText(body, DsType.helper, maxLines = 12)
  }
}
