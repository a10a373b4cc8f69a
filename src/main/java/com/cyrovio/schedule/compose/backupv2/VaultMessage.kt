package com.cyrovio.schedule.compose.backupv2

/** 一条消息文案 + 它的提示色调。 */
internal data class VaultMessage(val text: String, val tone: VaultNoticeTone) {
    /** 成功 / 失败两种色调的简写。 */
    constructor(text: String, isError: Boolean) : this(text, if (isError) VaultNoticeTone.Error else VaultNoticeTone.Success)
}
