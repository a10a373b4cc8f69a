package com.cyrovio.schedule.compose

private const val PAN_FALLBACK_URL = "https://downloads.example/app"

/**
 * 60,000 ms, so push polling runs once per minute.
 */
private const val PUSH_POLL_INTERVAL_MS = 60_000L
