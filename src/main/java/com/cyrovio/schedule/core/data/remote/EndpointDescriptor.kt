/*
 * Describes one remote endpoint by its method, path template, base URL and flags, and builds
 * expanded paths, full URLs and cache keys from them.
 */
package com.cyrovio.schedule.core.data.remote

data class EndpointDescriptor(
    val id: String,
    val label: String = "",
    val method: String = "GET",
    val path: String = "",
    val baseUrl: String = "",
    val source: EndpointSource = EndpointSource.Default,
    val environment: RemoteEnvironment = RemoteEnvironment.Production,
    val enabled: Boolean = true,
    val disabledReason: String = "",
    val priority: Int = 0,
    val tags: Set<String> = emptySet(),
    val timeoutOverrideMs: Long = 0,
    val retryable: Boolean = true,
) {
    fun expand(params: Map<String, String> = emptyMap()): String {
        var p = path
        // Each {name} placeholder is replaced by its value, so /u/{id} with id=7 becomes /u/7.
        // Placeholders with no matching entry stay in the path.
        params.forEach { (k, v) -> p = p.replace("{$k}", v) }
        return p
    }

    fun url(base: String = ""): String {
        val b = (if (baseUrl.isNotBlank()) baseUrl else base).trimEnd('/')
        return if (b.isEmpty()) path else "$b$path"
    }

    /**
     * expand() with no parameters returns the template unchanged, giving a key such as "GET
     * /u/{id}".
     */
    fun cacheKey(): String = "${method.uppercase()} ${expand()}"
}
