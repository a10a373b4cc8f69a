/*
 * Lists the three signup stages, each carrying a Chinese label text.
 */
package com.cyrovio.schedule.compose.life

enum class SignupPhase(val label: String) {
    UPCOMING("即将开始"),
    ONGOING("进行中"),
    ENDED("已结束");
}
