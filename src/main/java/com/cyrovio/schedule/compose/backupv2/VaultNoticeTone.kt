/*
 * Lists four tones a notice can take: info, success, warning and error.
 */
package com.cyrovio.schedule.compose.backupv2

internal enum class VaultNoticeTone { Info, Success, Warning, Error }
