/*
 * Not a stand-in: runs the real WebDAV server `rclone serve webdav` (Debian's rclone package) on
 * 127.0.0.1 at a free port, serving a new temporary folder, with the user and password the run gives.
 * Tests and the start command start it and stop it.
 */
package com.cyrovio.schedule.stubs

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files

class WebDavServer(val user: String, val password: String) {
    val root: File = Files.createTempDirectory("webdav").toFile()
    private var process: Process? = null
    var port: Int = 0
        private set
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    fun start(): WebDavServer {
        port = ServerSocket(0).use { it.localPort }
        process = ProcessBuilder(
            "rclone", "serve", "webdav", root.absolutePath,
            "--addr", "127.0.0.1:$port", "--user", user, "--pass", password,
            "--config", File(root.parentFile, "rclone-${root.name}.conf").absolutePath,
        ).redirectErrorStream(true).redirectOutput(File(root.parentFile, "rclone-${root.name}.log")).start()
        val deadline = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < deadline) {
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return this
            check(process!!.isAlive) { "rclone serve webdav exited" }
            Thread.sleep(100)
        }
        stop()
        error("rclone serve webdav did not start")
    }

    fun stop() {
        process?.destroy()
        process?.waitFor()
        process = null
        root.deleteRecursively()
    }
}
