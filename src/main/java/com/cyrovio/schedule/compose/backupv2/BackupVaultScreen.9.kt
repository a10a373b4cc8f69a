package com.cyrovio.schedule.compose.backupv2

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsGroupCard
import com.cyrovio.schedule.compose.uikit.DsType
import com.cyrovio.schedule.compose.uikit.dsPageHPadding

@Composable
private fun AuditLine(
    text: String,
    color: Color,
) {
    // Messages are capped at three lines with an ellipsis so that a long message cannot stretch
    // its card; the full text is never shown here.
    Text(
        text = text,
        style = DsType.rowDesc.copy(color = color),
        maxLines = 3,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
private fun VaultLoadingCard() {
    DsGroupCard(modifier = Modifier.padding(horizontal = dsPageHPadding)) {
        Text(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 28.dp),
            text = "正在读取本机归档…",
            style = DsType.rowDesc,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun EmptyVaultCard(
    onCreate: () -> Unit,
    enabled: Boolean,
) {
    DsGroupCard(modifier = Modifier.padding(horizontal = dsPageHPadding)) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("还没有本机快照", style = DsType.rowTitle, maxLines = 1)
            Spacer(Modifier.height(5.dp))
            // This sets maxLines but no overflow, so a third line is cut off without an ellipsis.
            // Keep the wording short.
            Text(
                text = "点击「立即备份」生成第一份经过校验的备份。",
                style = DsType.rowDesc,
                textAlign = TextAlign.Center,
                maxLines = 2,
            )
            Spacer(Modifier.height(14.dp))
            // The arguments are positional. Both enabled and the trailing false are Booleans, so
            // swapping them still compiles.
            BackupActionPill(
                "立即备份",
                onCreate,
                Modifier.width(160.dp),
                BackupActionStyle.Primary,
                enabled,
                false,
            )
        }
    }
}

@Composable
private fun VaultFooter(pathText: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = dsPageHPadding, vertical = 18.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("保存位置", style = DsType.sectionHeader, maxLines = 1)
        Spacer(Modifier.height(4.dp))
        // A long path is cut after two lines, so its end may be hidden.
        Text(
            text = pathText,
            style = DsType.rowDesc,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(9.dp))
        // The format name, per-entry check and five-copy limit are fixed text. Nothing here reads
        // them, so edit this string whenever they change.
        Text(
            text = "AHUTBK v2 · 逐条 SHA-256 校验 · 最多保留 5 份，超出自动轮转",
            style = DsType.rowDesc,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = "恢复只增不删：归档里没有的偏好键与文件保持本机现状。",
            style = DsType.rowDesc,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
