/*
 * Backs a text entry with Compose snapshot state, so any write to text, secondary or committed
 * recomposes their readers.
 */
package com.cyrovio.schedule.compose.nav

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 输入缓冲：主/次文本与提交标记，[clear] 一并重置 */
class InputFields {
    var text by mutableStateOf("")
    var secondary by mutableStateOf("")
    var committed by mutableStateOf(false)

    fun clear() { text = ""; secondary = ""; committed = false }
}
