package com.cyrovio.schedule.compose

/**
 * 签到账号 (ProxyPerson): one credential row in the batch-sign panel.
 *
 * `selected` 表示本轮签到是否包含该人；`signed`/`signMsg` 保存签到结果；
 * `email` 相关字段保存邮箱验证的状态。
 */
private data class ProxyPerson(
    val studentId: String,
    val password: String,
    var username: String,
    var signed: Boolean = false,
    var signMsg: String = "",
    var selected: Boolean = true,
    var email: String = "",
    var emailVerified: Boolean = false,
    var emailError: String = "",
    var emailCode: String = "",
    var emailSending: Boolean = false,
    var codeCooldownUntil: Long = 0L
)
