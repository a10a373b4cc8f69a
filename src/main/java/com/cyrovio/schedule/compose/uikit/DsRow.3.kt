package com.cyrovio.schedule.compose.uikit

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun DsNavRow(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    desc: String? = null,
    value: String? = null,
    badgeText: String? = null,
    enabled: Boolean = true,
    compact: Boolean = false,
    leading: (@Composable () -> Unit)? = null
) {
    DsRowScaffold(
        title = title,
        modifier = modifier,
        desc = desc,
        badgeText = badgeText,
        enabled = enabled,
        compact = compact,
        onClick = onClick,
        leading = leading,
        trailing = {
            if (!value.isNullOrEmpty()) {
                // The value text and its 6dp gap appear only for a non-empty value, so a null or
                // "" value leaves the chevron alone.
                DsRowValueText(value)
                Spacer(Modifier.width(6.dp))
            }
            DsChevronRight(tint = DsColor.textHelper)
        }
    )
}

/**
 * Tapping the row and toggling the switch both go through onCheckedChange with the new checked
 * value.
 */
@Composable
fun DsSwitchRow(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    desc: String? = null,
    badgeText: String? = null,
    enabled: Boolean = true,
    compact: Boolean = false,
    leading: (@Composable () -> Unit)? = null
) {
    // Keyed on checked as well as the callback, so a row tap always reports the opposite of the
    // current state. Without that key, the lambda would keep an old value and send the same state
    // again.
    val onRowClick = remember(onCheckedChange, checked) { { onCheckedChange(!checked) } }
    DsRowScaffold(
        title = title,
        modifier = modifier,
        desc = desc,
        badgeText = badgeText,
        enabled = enabled,
        compact = compact,
        onClick = onRowClick,
        leading = leading,
        trailing = {
            DsSwitch(
                checked = checked,
                onCheckedChange = onCheckedChange,
                enabled = enabled
            )
        }
    )
}

@Composable
fun DsActionRow(
    title: String,
    actionLabel: String,
    onAction: () -> Unit,
    modifier: Modifier = Modifier,
    desc: String? = null,
    badgeText: String? = null,
    enabled: Boolean = true,
    compact: Boolean = false,
    destructive: Boolean = false,
    leading: (@Composable () -> Unit)? = null
) {
    // onClick is null here, so the row itself has no click action and only the inline button calls
    // onAction.
    DsRowScaffold(
        title = title,
        modifier = modifier,
        desc = desc,
        badgeText = badgeText,
        enabled = enabled,
        compact = compact,
        onClick = null,
        leading = leading,
        trailing = {
            DsInlineActionButton(
                label = actionLabel,
                enabled = enabled,
                destructive = destructive,
                onClick = onAction
            )
        }
    )
}
