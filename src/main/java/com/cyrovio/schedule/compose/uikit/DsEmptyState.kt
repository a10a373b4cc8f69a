package com.cyrovio.schedule.compose.uikit

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Empty-list placeholder: an optional emoji in a soft primary circle, a title and a centered
 * explanation of what will show up here.
 */
@Composable
fun DsEmptyState(
    title: String,
    modifier: Modifier = Modifier,
    message: String? = null,
    icon: String? = null,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (!icon.isNullOrEmpty()) {
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .clip(CircleShape)
                    .background(DsColor.primarySoft),
                contentAlignment = Alignment.Center,
            ) {
                DsText(icon, DsType.title.copy(fontSize = 26.sp, textAlign = TextAlign.Center), maxLines = 1)
            }
        }
        DsText(title, DsType.rowTitle.copy(textAlign = TextAlign.Center), modifier = Modifier.fillMaxWidth())
        if (!message.isNullOrEmpty()) {
            DsText(message, DsType.helper.copy(textAlign = TextAlign.Center), modifier = Modifier.fillMaxWidth(), maxLines = 4)
        }
    }
}
