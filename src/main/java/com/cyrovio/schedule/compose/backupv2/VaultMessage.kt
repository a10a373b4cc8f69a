package com.cyrovio.schedule.compose.backupv2

/** 一条消息文案 + 它的提示色调。 */
internal data class VaultMessage(val text: String, val tone: VaultNoticeTone)
