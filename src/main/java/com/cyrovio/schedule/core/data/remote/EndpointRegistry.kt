/*
 * Keeps endpoint descriptors in an in-memory map and per-endpoint health records in a concurrent
 * map, and combines the two to decide which endpoints are usable. register, disable and enable
 * edit descriptors. recordSuccess and recordFailure, usually reached through probe, edit health
 * records. available() filters by the current environment, the enabled flag and the health
 * record's disabledUntil time. Repeated failures set a timed block rather than clearing enabled,
 * so the endpoint returns once the time passes, while enable() clears both. Per-environment base
 * addresses are stored separately and play no part in filtering.
 */
package com.cyrovio.schedule.core.data.remote

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * 端点注册表（纯内存、可测）—— 注册 / 查找 / 可用性过滤 / 健康记录 / 自动停用。
 */
class EndpointRegistry(
    /** 当前环境。 */
    var environment: RemoteEnvironment = RemoteEnvironment.Production,
    /** 各环境的 API 基址（运行时可改）。 */
    private val bases: MutableMap<RemoteEnvironment, String> = mutableMapOf(),
) {
    /**
     * Descriptors keyed by id; registering an existing id replaces its entry.
     */
    private val endpoints = linkedMapOf<String, EndpointDescriptor>()
    /**
     * Health records keyed by id; recordSuccess and recordFailure never check endpoints, so this
     * map can hold ids that are not registered.
     */
    private val health = ConcurrentHashMap<String, EndpointHealthRecord>()
    private val probeSeq = AtomicLong(0)

    // ---- 注册 / 查找 ----------------------------------------------------

    /** 注册（同 id 覆盖，返回是否新增）。 */
    fun register(descriptor: EndpointDescriptor): Boolean {
        // Checked before the write, so the result is true only when the id was new.
        val added = !endpoints.containsKey(descriptor.id)
        endpoints[descriptor.id] = descriptor
        return added
    }

    /** 批量注册，返回新增数量。 */
    fun registerAll(list: List<EndpointDescriptor>): Int = list.count { register(it) }

    /**
     * Only the descriptor is removed; the health record stays, so re-registering the same id
     * inherits its counters and any active block.
     */
    fun unregister(id: String): Boolean = endpoints.remove(id) != null

    fun find(id: String): EndpointDescriptor? = endpoints[id]

    /** 全部端点（按优先级降序，同优先级按 id 升序）。 */
    fun all(): List<EndpointDescriptor> =
        endpoints.values.sortedWith(compareByDescending<EndpointDescriptor> { it.priority }.thenBy { it.id })

    /** 当前环境 + 可用（启用且未自动停用）的端点，按优先级降序。 */
    fun available(): List<EndpointDescriptor> =
        all().filter { it.environment == environment && it.enabled && !autoDisabled(it.id) }

    /** 按标签过滤。 */
    fun byTag(tag: String): List<EndpointDescriptor> = all().filter { tag in it.tags }

    // ---- 环境 / 基址 ----------------------------------------------------

    /** 设置某环境的 API 基址（去掉末尾的 /）。 */
    fun setBase(env: RemoteEnvironment, base: String) {
        // For example "/v1//" is stored as "/v1".
        bases[env] = base.trimEnd('/')
    }

    /** 某环境的 API 基址（未配置返回空串）。 */
    fun baseOf(env: RemoteEnvironment = environment): String = bases[env].orEmpty()

    /** 切换当前环境。 */
    fun switchEnvironment(env: RemoteEnvironment): List<EndpointDescriptor> {
        environment = env
        // The list is already filtered for the newly set environment.
        return available()
    }

    // ---- 手动停用/启用 --------------------------------------------------

    /** 手动停用。 */
    fun disable(id: String, reason: String): Boolean {
        val d = endpoints[id] ?: return false
        // A blank reason is replaced by the default text.
        endpoints[id] = d.copy(enabled = false, disabledReason = reason.ifBlank { "手动禁用" })
        return true
    }

    /** 手动重新启用（同时清健康停用计时）。 */
    fun enable(id: String): Boolean {
        val d = endpoints[id] ?: return false
        endpoints[id] = d.copy(enabled = true, disabledReason = "")
        // Dropping the record resets the counters and disabledUntil, so autoDisabled turns false
        // at once.
        health.remove(id) // 清掉健康停用记录
        return true
    }

    /** 按标签批量停用，返回停用数量。 */
    fun disableByTag(tag: String, reason: String): Int {
        var n = 0
        // filter builds a separate list first, so the writes below do not change the collection
        // being looped over; the reason is stored as given, even when blank.
        endpoints.values.filter { tag in it.tags }.forEach {
            endpoints[it.id] = it.copy(enabled = false, disabledReason = reason); n++
        }
        return n
    }

    // ---- 健康 / 自动停用 ------------------------------------------------

    /** 记录一次成功探测/调用。 */
    fun recordSuccess(id: String, latencyMs: Long = 0L, now: Long = System.currentTimeMillis()) {
        val cur = health.getOrPut(id) { EndpointHealthRecord(id) }
        // A success resets consecutiveFailures but keeps disabledUntil, so it does not lift a
        // block that is already running.
        val rec = cur.copy(
            health = EndpointHealth.Healthy,
            consecutiveFailures = 0,
            lastProbe = HealthProbe(id, ok = true, status = 200, latencyMs = latencyMs, at = now),
            totalRequests = cur.totalRequests + 1,
            totalSuccesses = cur.totalSuccesses + 1,
            lastError = "",
        )
        health[id] = rec
    }

    /**
     * 记录一次失败；连续失败达到 [failureThreshold] 即自动停用该端点 [autoDisableMs] 毫秒。
     * 返回更新后的健康记录。连续失败按成功重置计数 —— 实现"封禁 2 分钟后重试 / 不必每次重启"。
     */
    fun recordFailure(
        id: String,
        error: String,
        status: Int = -1,
        latencyMs: Long = 0L,
        now: Long = System.currentTimeMillis(),
        failureThreshold: Int = 5,
        autoDisableMs: Long = 120_000L,
    ): EndpointHealthRecord {
        val cur = health.getOrPut(id) { EndpointHealthRecord(id) }
        // With threshold 5, the fifth consecutive failure at now=1000 sets disabledUntil to
        // 121000; a sixth failure still meets the threshold and moves the end to its own now plus
        // 120000.
        val failures = cur.consecutiveFailures + 1
        val shouldDisable = failures >= failureThreshold
        val rec = cur.copy(
            consecutiveFailures = failures,
            health = if (shouldDisable) EndpointHealth.Disabled else EndpointHealth.Unhealthy,
            lastProbe = HealthProbe(id, ok = false, status = status, latencyMs = latencyMs, error = error, at = now),
            totalRequests = cur.totalRequests + 1,
            lastError = error,
            disabledUntil = if (shouldDisable) now + autoDisableMs else cur.disabledUntil,
        )
        health[id] = rec
        if (shouldDisable) {
            // 只记下停用原因；启用标志不变，停用由 disabledUntil 计时
            endpoints[id]?.let { endpoints[id] = it.copy(disabledReason = "连续失败 $failures 次：$error") }
        }
        return rec
    }

    /** 是否因健康失败而自动停用中。 */
    fun autoDisabled(id: String, now: Long = System.currentTimeMillis()): Boolean {
        val rec = health[id] ?: return false
        // Strict comparison: at now equal to disabledUntil the endpoint counts as available again.
        return rec.disabledUntil > now
    }

    /** 端点健康记录（无记录返回初始记录）。 */
    fun healthOf(id: String): EndpointHealthRecord = health[id] ?: EndpointHealthRecord(id)

    // ---- 探测 ------------------------------------------------------------

    /**
     * 探测单个端点（用注入的 [prober] 实际发请求），并按结果记录健康/自动停用。
     * prober 返回 [HealthProbe]；ok=true 计为成功；prober 抛异常计为失败。
     */
    fun probe(
        id: String,
        now: Long = System.currentTimeMillis(),
        failureThreshold: Int = 5,
        autoDisableMs: Long = 120_000L,
        prober: (EndpointDescriptor) -> HealthProbe,
    ): HealthProbe {
        // An unregistered id yields a failed result and leaves health untouched.
        val ep = endpoints[id] ?: return HealthProbe(id, false, 0, 0, "端点未注册", now)
        // A thrown exception becomes a failed probe with status -1 and is then recorded as a
        // failure.
        val result = runCatching { prober(ep) }.getOrElse { e ->
            HealthProbe(id, false, -1, 0L, e.message ?: "探测异常", now)
        }
        // Only ok decides the outcome; the status code is not consulted here.
        if (result.ok) recordSuccess(id, result.latencyMs, now)
        else recordFailure(id, result.error, result.status, result.latencyMs, now, failureThreshold, autoDisableMs)
        return result
    }

    /** 探测全部可用端点，返回各自的探测结果。 */
    fun probeAll(
        now: Long = System.currentTimeMillis(),
        prober: (EndpointDescriptor) -> HealthProbe,
    ): List<HealthProbe> = available().map { probe(it.id, now, prober = prober) }

    /** 合并视图：端点描述 + 当前健康（供列表页）。 */
    fun overview(): List<EndpointOverview> = all().map {
        val h = healthOf(it.id)
        // A manually disabled endpoint always shows Disabled. Otherwise the record's state is
        // used, which still reads Disabled after the block expires, until the next success.
        EndpointOverview(
            descriptor = it,
            health = if (!it.enabled) EndpointHealth.Disabled else h.health,
            record = h,
        )
    }
}
