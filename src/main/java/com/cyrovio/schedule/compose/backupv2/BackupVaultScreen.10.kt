package com.cyrovio.schedule.compose.backupv2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cyrovio.schedule.compose.uikit.DsBadge
import com.cyrovio.schedule.compose.uikit.DsBadgeKind
import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsDialogAction
import com.cyrovio.schedule.compose.uikit.DsDialogActionRole
import com.cyrovio.schedule.compose.uikit.DsDialogActions
import com.cyrovio.schedule.compose.uikit.DsDialogShell
import com.cyrovio.schedule.compose.uikit.DsType

// Dialog that shows the verification result of a backup: the badge, the message,
// and the manifest details with the first entries.
@Composable
private fun BackupInspectDialog(
    visible: Boolean,
    state: InspectDialogState,
    onDismissRequest: () -> Unit,
    onDismissFinished: () -> Unit,
) {
    // The shell itself does not scroll. Only the details box below scrolls, so the title, badge
    // and close action stay in view however long the manifest is.
    DsDialogShell(
        visible = visible,
        onDismissRequest = onDismissRequest,
        onDismissFinished = onDismissFinished,
        scrollable = false,
    ) {
        Text(
            "备份校验",
            modifier = Modifier.fillMaxWidth(),
            style = DsType.dialogTitle.copy(textAlign = TextAlign.Center),
        )
        Spacer(Modifier.height(6.dp))
        Text(
            state.name,
            modifier = Modifier.fillMaxWidth(),
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = DsType.dialogMessage.copy(textAlign = TextAlign.Center),
        )
        Spacer(Modifier.height(9.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            DsBadge(text = if (state.verified) "完整" else "损坏", kind = if (state.verified) DsBadgeKind.Success else DsBadgeKind.Error)
        }
        Spacer(Modifier.height(10.dp))
        // Capping the height at 300dp gives verticalScroll a bounded viewport. Without the cap,
        // the box would grow to fit every line and never scroll.
        Box(Modifier.fillMaxWidth().heightIn(max = 300.dp).verticalScroll(rememberScrollState())) {
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(
                    state.message,
                    modifier = Modifier.fillMaxWidth(),
                    style = DsType.dialogMessage.copy(
                        color = if (state.verified) DsColor.textHelper else DsColor.errorText,
                        textAlign = TextAlign.Center,
                    ),
                )
                Spacer(Modifier.height(12.dp))
                val manifest = state.manifest
                // When the manifest is null, the badge and message still reflect state.verified,
                // and only this notice replaces the details.
                if (manifest == null) {
                    Text(
                        "清单无法解析，无法展示详细信息。",
                        modifier = Modifier.fillMaxWidth(),
                        style = DsType.dialogMessage.copy(color = DsColor.errorText, textAlign = TextAlign.Center),
                    )
                } else {
                    InspectLine("格式", "${manifest.format} v${manifest.version} · schema ${manifest.schemaVersion}")
                    InspectLine("创建", formatBackupTime(manifest.createdAt))
                    InspectLine("来源", "${manifest.appId} ${manifest.appVersion}")
                    // A blank device label shows a placeholder instead of an empty value.
                    InspectLine("设备", manifest.deviceLabel.ifBlank { "未标注" })
                    // The entry count and byte total come from state rather than from
                    // manifest.entries, so they do not depend on how many rows are listed below.
                    InspectLine("条目", "${state.entryCount} 项 · ${formatBackupBytes(state.totalBytes)}")
                    // A count of zero or below is shown as "no sensitive keys".
                    InspectLine("脱敏", if (manifest.secretsRedactedCount > 0) "${manifest.secretsRedactedCount} 个键已剔除" else "无敏感键")
                    if (manifest.entries.isNotEmpty()) {
                        Spacer(Modifier.height(10.dp))
                        Text("条目清单", maxLines = 1, style = DsType.sectionHeader)
                        // Only the first ten entries are listed.
                        manifest.entries.take(10).forEach { entry ->
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // weight(1f) gives the path whatever width is left, and the path
                                // is cut with an ellipsis, so the kind and size labels always fit
                                // on the row.
                                Text(
                                    entry.path,
                                    modifier = Modifier.weight(1f),
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                    style = DsType.rowDesc,
                                )
                                Spacer(Modifier.width(6.dp))
                                Text(kindLabel(entry.kind), maxLines = 1, style = DsType.badge.copy(color = DsColor.textHelper))
                                Spacer(Modifier.width(6.dp))
                                Text(formatBackupBytes(entry.bytes), maxLines = 1, style = DsType.badge.copy(color = DsColor.textBody))
                            }
                        }
                        // The remainder counts the entries past the ten listed. For example, 14
                        // entries show 10 rows and "另有 4 项未展开". With exactly 10 entries, no line
                        // is shown.
                        if (manifest.entries.size > 10) {
                            Spacer(Modifier.height(4.dp))
                            Text("另有 ${manifest.entries.size - 10} 项未展开", maxLines = 1, style = DsType.rowDesc)
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        // The close action calls the same onDismissRequest as dismissing the shell.
        DsDialogActions(
            actions = listOf(
                DsDialogAction("关闭", DsDialogActionRole.Confirm, onClick = onDismissRequest),
            ),
        )
    }
}
