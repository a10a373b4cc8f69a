/*
 * Holds six composable lambdas, each drawing one SyncGlyph kind at 20 dp, so callers can hand the
 * same instance to any slot that takes composable content.
 */
package com.cyrovio.schedule.compose.sync

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.cyrovio.schedule.compose.uikit.DsColor

/**
 * As an object, these lambdas are created once, on first access, and then shared.
 */
private object SyncCenterScreenSingletons {
	val cloudGlyph: @Composable () -> Unit = { SyncGlyph(kind = SyncGlyphKind.Cloud, tint = DsColor.primary, size = 20.dp) }
	val deviceGlyph: @Composable () -> Unit = { SyncGlyph(kind = SyncGlyphKind.Device, tint = DsColor.primary, size = 20.dp) }
	val transferGlyph: @Composable () -> Unit = { SyncGlyph(kind = SyncGlyphKind.Transfer, tint = DsColor.primary, size = 20.dp) }
	val schemaGlyph: @Composable () -> Unit = { SyncGlyph(kind = SyncGlyphKind.Schema, tint = DsColor.primary, size = 20.dp) }
	val historyGlyph: @Composable () -> Unit = { SyncGlyph(kind = SyncGlyphKind.History, tint = DsColor.primary, size = 20.dp) }
	/**
	 * Conflict alone uses the warning tint; the other five use primary.
	 */
	val conflictGlyph: @Composable () -> Unit = { SyncGlyph(kind = SyncGlyphKind.Conflict, tint = DsColor.warning, size = 20.dp) }
}
