/*
 * Builds cache keys by trimming each part and joining with "|", so of(" a ", "b") gives "a|b";
 * ofUser puts "u:<userId>" first.
 */
package com.cyrovio.schedule.core.data.remote

object CacheKey {
    fun of(vararg parts: String): String = parts.joinToString("|") { it.trim() }
    fun ofUser(userId: String, vararg parts: String): String = of("u:$userId", *parts)
    fun ofScoped(scope: String, vararg parts: String): String = of(scope, *parts)
}
