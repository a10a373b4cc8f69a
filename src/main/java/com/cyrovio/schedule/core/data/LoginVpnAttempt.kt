/*
 * Runs the VPN login flow and sends one result tagged "vpn" to the channel. Any Throwable becomes
 * a failed LoginResult.
 */
package com.cyrovio.schedule.core.data

import kotlinx.coroutines.channels.Channel

/** VPN 链：JwApi.vpnLoginFlow 作为子任务 */
internal class LoginVpnAttempt(
    private val channel: Channel<Pair<String, JwApi.LoginResult>>,
    private val api: JwApi,
    private val account: String,
    private val casPassword: String,
    private val jwPassword: String,
) {
    suspend fun execute() {
        val res = try {
            // VPN 登录使用 casPassword；空则 fallback 到教务密码
            val pwd = casPassword.ifBlank { jwPassword }
            // The chosen pwd is used for the VPN step, and jwPassword is passed separately as the
            // third argument.
            api.vpnLoginFlow(account, pwd, jwPassword)
        } catch (t: Throwable) {
            JwApi.LoginResult(false, "校外 VPN 异常：${t.message}")
        }
        channel.send("vpn" to res)
    }
}
