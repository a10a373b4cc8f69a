/*
 * Completes a suspended JSON request from OkHttp's callback thread. Transport errors and body-read
 * errors resume the continuation with the exception, and any readable body resumes it with a JSON
 * object.
 */
package com.cyrovio.schedule.core.network

import java.io.IOException

import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONObject

/** OkHttp [Call] 桥接到协程：失败时以异常恢复，成功时以解析后的 JSON 恢复。 */
internal class LongPostCallback(
    private val cont: CancellableContinuation<JSONObject>
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // Guards against resuming a continuation that is already cancelled or completed.
        if (cont.isActive) cont.resumeWithException(e)
    }

    override fun onResponse(call: Call, response: Response) {
        var body = ""
        try {
            response.body?.string()?.let { body = it }
        } catch (e: Exception) {
            // 读取异常时以异常恢复
            if (cont.isActive) cont.resumeWithException(e)
            return
        } finally {
            // Runs on every path, including the early return, so the response is always released.
            response.close()
        }
        val json = try {
            // A blank or non-JSON body yields an empty object, not an error; the HTTP status is
            // never checked.
            if (body.isBlank()) JSONObject() else JSONObject(body)
        } catch (_: Exception) {
            JSONObject()
        }
        if (cont.isActive) cont.resumeWith(Result.success(json))
    }
}
