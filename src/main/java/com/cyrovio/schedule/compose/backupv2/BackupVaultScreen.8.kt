package com.cyrovio.schedule.compose.backupv2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsGroupCard
import com.cyrovio.schedule.compose.uikit.DsPageHPadding
import com.cyrovio.schedule.compose.uikit.DsType

// The vault overview card with its snapshot count, its explanatory texts and
// its export and refresh actions.
@Composable
private fun VaultOverviewCard(
    snapshotCount: Int,
    exporting: Boolean,
    refreshing: Boolean,
    actionsEnabled: Boolean,
    onExport: () -> Unit,
    onRefresh: () -> Unit,
) {
    DsGroupCard(
        modifier = Modifier.padding(horizontal = DsPageHPadding, vertical = 6.dp),
    ) {
        Column(modifier = Modifier.padding(18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight lets the text column shrink first, so the badge is never squeezed and
                // long text is cut with an ellipsis instead.
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = "生成本机快照", style = DsType.rowTitle, maxLines = 1)
                    Spacer(Modifier.height(3.dp))
                    Text(
                        text = "课程、课表、偏好与文件打包为 v2 快照，逐条 SHA-256 校验后写入本机目录。",
                        style = DsType.rowDesc,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Spacer(Modifier.width(10.dp))
                DsBadge(text = "AHUTBK", kind = DsBadgeKind.Info)
            }

            Spacer(Modifier.height(12.dp))

            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The weight lets the count take the leftover width, so the retention label always
                // keeps its natural size.
                Text(
                    text = "已有 $snapshotCount 份快照",
                    style = DsType.rowDesc.copy(color = DsColor.textBody),
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                )
                // The retention count is fixed text and is not taken from any parameter.
                Text(text = "保留最新 5 份", style = DsType.rowDesc, maxLines = 1)
            }

            Spacer(Modifier.height(12.dp))
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The button is disabled while its own export runs, so a second tap cannot start a
                // second export. Refresh stays enabled unless actionsEnabled is false.
                BackupActionPill(
                    text = if (exporting) "正在备份…" else "立即备份",
                    onClick = onExport,
                    modifier = Modifier.weight(1f),
                    style = BackupActionStyle.Primary,
                    enabled = actionsEnabled && !exporting,
                    false,
                )
                // With weights 1 and 0.55, the backup pill gets about 65% of the width left after
                // the 10.dp gap, and refresh gets about 35%.
                BackupActionPill(
                    text = if (refreshing) "刷新中…" else "刷新",
                    onClick = onRefresh,
                    modifier = Modifier.weight(0.55f),
                    style = BackupActionStyle.Soft,
                    enabled = actionsEnabled && !refreshing,
                    false,
                )
            }

            Spacer(Modifier.height(10.dp))
            Text(
                text = "快照文件名由创建时间与内容短哈希组成；超过保留数量时引擎自动轮转，未知文件不会被动。",
                style = DsType.rowDesc,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
