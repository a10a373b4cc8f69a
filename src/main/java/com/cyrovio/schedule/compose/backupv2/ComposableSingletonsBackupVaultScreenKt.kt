/*
 * Keeps two composable lambdas in one object so the same instances can be reused wherever the
 * vault screen needs them. The first shows the loading card as a lazy-list item. The second lays
 * out a centred spinner and one line of status text inside a column.
 */
package com.cyrovio.schedule.compose.backupv2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cyrovio.schedule.compose.uikit.DsColor
import com.cyrovio.schedule.compose.uikit.DsSpinner
import com.cyrovio.schedule.compose.uikit.DsType

internal object ComposableSingletonsBackupVaultScreenKt {
    @JvmField
    val `lambda-619182413`: @Composable LazyItemScope.() -> Unit = {
        VaultLoadingCard()
    }

    // Loading row shown inside the group card while snapshots are read and verified.
    @JvmField
    val `lambda-1177415174`: @Composable ColumnScope.() -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 26.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The spinner has a fixed 18 dp size and uses the primary colour. The 10 dp spacer
            // that follows separates it from the text.
            DsSpinner(modifier = Modifier.size(18.dp), color = DsColor.primary)
            Spacer(Modifier.width(10.dp))
            // maxLines = 1 keeps the row to a single line, so longer text is cut off instead of
            // making the card taller.
            Text("\u6b63\u5728\u8bfb\u53d6\u5feb\u7167\u5e76\u9010\u6761\u6821\u9a8c\u2026", maxLines = 1, style = DsType.rowDesc)
        }
    }
}
