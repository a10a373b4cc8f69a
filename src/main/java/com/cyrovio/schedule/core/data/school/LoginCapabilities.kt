/*
 * Describes which login channels a school offers and the constraints on them. A channel exists if
 * password, QR or unified-identity login is on. The flags feed a fixed-order list that summary()
 * filters into one line. portalHost appears in neither the list nor the summary.
 */
package com.cyrovio.schedule.core.data.school

/**
 * 一个学校的"可用登录通道"。
 *
 * 分两类通道：
 *  - [passwordLogin]：账号+密码表单登录
 *  - [qrLogin]：扫码登录
 * 以及两个约束：[vpnRequired]（得先连校园网/VPN）、[captcha]。
 */
data class LoginCapabilities(
    val passwordLogin: Boolean = true,
    val vpnRequired: Boolean = false,
    /** 统一身份认证。 */
    val unifiedIdentity: Boolean = false,
    val captcha: Boolean = false,
    val qrLogin: Boolean = false,
    /** 登录门户主机。 */
    val portalHost: String = "",
) {
    /** 是否存在任何一条可走的登录通道。 */
    val hasLoginChannel: Boolean get() = passwordLogin || qrLogin || unifiedIdentity

    /**
     * These are label/value pairs in display order. summary() keeps only the true ones, in this
     * order.
     */
    fun flags(): List<Pair<String, Boolean>> = listOf(
        "账号密码登录" to passwordLogin,
        "统一身份认证" to unifiedIdentity,
        "扫码登录" to qrLogin,
        "需要验证码" to captcha,
        "需校园网 / VPN" to vpnRequired,
    )

    /** 一行可读摘要，如"账号密码登录 · 需校园网 / VPN"。 */
    fun summary(): String =
        flags().filter { it.second }.joinToString(" · ") { it.first }.ifEmpty { "无可用登录通道" }

    companion object {
        /**
         * Only passwordLogin differs from the defaults, so every flag is false and hasLoginChannel
         * is false. summary() then gives "无可用登录通道".
         */
        val NONE = LoginCapabilities(passwordLogin = false)
    }
}
