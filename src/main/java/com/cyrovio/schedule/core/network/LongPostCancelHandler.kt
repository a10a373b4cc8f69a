/*
 * Cancel callback that aborts the OkHttp call and swallows any exception that cancel throws.
 */
package com.cyrovio.schedule.core.network

import okhttp3.Call

/** 协程取消时取消对应 Call。 */
internal class LongPostCancelHandler(
    private val call: Call
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        try {
            call.cancel()
        } catch (_: Exception) {
        }
    }
}
