/*
 * Runs the CAS login and sends exactly one result tagged "cas" to the channel, where it sits
 * beside results tagged "direct" and "vpn".
 */
package com.cyrovio.schedule.core.data

import kotlinx.coroutines.channels.Channel

/** CAS 链：JwApi.casDirectLogin 作为子任务 */
internal class LoginCasAttempt(
    private val channel: Channel<Pair<String, JwApi.LoginResult>>,
    private val api: JwApi,
    private val account: String,
    private val casPassword: String,
    private val jwPassword: String,
) {
    /**
     * Any Throwable becomes a failed LoginResult with its message, so a result is still sent.
     */
    suspend fun execute() {
        val res = try {
            // CAS 优先用 casPassword（智慧校园密码），若空则 fallback 到 jwPassword
            val pwd = if (casPassword.isNotBlank()) casPassword else jwPassword
            api.casDirectLogin(account, pwd)
        } catch (t: Throwable) {
            JwApi.LoginResult(false, "智慧校园异常：${t.message}")
        }
        channel.send("cas" to res)
    }
}
