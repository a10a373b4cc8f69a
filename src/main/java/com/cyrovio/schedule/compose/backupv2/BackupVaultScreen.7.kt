package com.cyrovio.schedule.compose.backupv2

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsHapticType
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.compose.uikit.dsPageHPadding
import com.cyrovio.schedule.compose.uikit.dsSafeHorizontal
import com.cyrovio.schedule.compose.uikit.dsTopBar
import com.cyrovio.schedule.compose.uikit.rememberDsHaptic

@Composable
private fun BackupVaultHeader(onBack: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .dsTopBar(58.dp)
            .dsSafeHorizontal()
            .padding(horizontal = dsPageHPadding, vertical = 0.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        VaultBackButton(onBack)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all leftover width, keeping the badge at the end.
        // One-line ellipsis stops long text from overflowing the 58dp bar.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("备份与恢复", style = DsType.pageTitle, overflow = TextOverflow.Ellipsis, maxLines = 1)
            Spacer(Modifier.height(1.dp))
            Text("本机快照 · 校验 · 轮转", style = DsType.rowDesc, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
        DsBadge("v2", DsBadgeKind.Primary)
    }
}

@Composable
private fun VaultBackButton(onBack: () -> Unit) {
    // The haptic fires before onBack, so feedback plays even when onBack leaves the screen.
    val haptic = rememberDsHaptic()
    val titleColor = DsColor.textTitle
    // Clip comes before background and clickable, so the fill and the touch ripple both stay
    // inside the circle.
    Box(
        Modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(DsColor.glass)
            .border(1.dp, DsColor.glassBorder, CircleShape)
            .clickable { haptic(DsHapticType.VirtualKey); onBack() },
        contentAlignment = Alignment.Center,
    ) {
        // Left-pointing chevron drawn as two rounded strokes
        Canvas(Modifier.size(20.dp)) {
            val w = size.width
            val h = size.height
            // The stroke is 9% of the width, so 1.8dp on the 20dp canvas. Round caps reach half a
            // stroke past each endpoint.
            val stroke = w * 0.09f
            // Both strokes meet at (0.34w, 0.5h), so their round caps merge into one tip. The
            // outer ends sit at 0.22h and 0.78h, symmetric about the midline.
            drawLine(titleColor, Offset(w * 0.72f, h * 0.22f), Offset(w * 0.34f, h * 0.5f), stroke, StrokeCap.Round)
            drawLine(titleColor, Offset(w * 0.34f, h * 0.5f), Offset(w * 0.72f, h * 0.78f), stroke, StrokeCap.Round)
        }
    }
}
