/*
 * Caps how many calls may run at once with a lock-free atomic counter. A caller that gets true
 * from tryAcquire must call release afterwards. A caller at the limit gets false at once and is
 * never made to wait.
 */
package com.cyrovio.schedule.core.data.remote

import java.util.concurrent.atomic.AtomicInteger

class ConcurrencyPolicy(
    val maxConcurrent: Int = 6,
    val maxQueued: Int = 64,
) {
    private val active = AtomicInteger(0)
    private val queued = AtomicInteger(0)

    fun inFlight(): Int = active.get()
    fun waiting(): Int = queued.get()

    fun tryAcquire(): Boolean {
        while (true) {
            val current = active.get()
            // A limit below one counts as one, so a single call can still get in.
            if (current >= maxConcurrent.coerceAtLeast(1)) {
                // The queued counter is raised and then lowered again on both branches, so every
                // call that reaches the limit returns false.
                if (queued.incrementAndGet() > maxQueued.coerceAtLeast(0)) {
                    queued.decrementAndGet()
                    return false
                }
                // 达到并发上限时不排队等待，释放占位后直接拒绝
                queued.decrementAndGet()
                return false
            }
            // The compare-and-set fails if another thread changed the count after the read, and
            // the loop then reads again and rechecks the limit.
            if (active.compareAndSet(current, current + 1)) return true
        }
    }

    fun release() {
        while (true) {
            val current = active.get()
            // A release at zero is ignored, so extra releases cannot push the count below zero.
            if (current <= 0) return
            if (active.compareAndSet(current, current - 1)) return
        }
    }

    fun saturated(): Boolean = active.get() >= maxConcurrent.coerceAtLeast(1)
}
