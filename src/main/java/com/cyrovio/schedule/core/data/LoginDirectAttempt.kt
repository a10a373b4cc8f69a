/*
 * Runs the direct campus login with the 教务 password and sends one result tagged "direct" to the
 * channel.
 */
package com.cyrovio.schedule.core.data

import kotlinx.coroutines.channels.Channel

/** 直连链：JwApi.loginDirect 作为子任务，结果经 channel 送回 */
internal class LoginDirectAttempt(
    private val channel: Channel<Pair<String, JwApi.LoginResult>>,
    private val api: JwApi,
    private val account: String,
    private val jwPassword: String,
) {
    /**
     * A thrown Throwable becomes a failed LoginResult, so the receiver still gets a result.
     */
    suspend fun execute() {
        val res = try {
            api.loginDirect(account, jwPassword)
        } catch (t: Throwable) {
            JwApi.LoginResult(false, "校内直连异常：${t.message}")
        }
        channel.send("direct" to res)
    }
}
