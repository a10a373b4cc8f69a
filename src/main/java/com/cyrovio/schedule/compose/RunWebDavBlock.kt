/*
 * Runs a suspending block and returns its status text unchanged.
 */
package com.cyrovio.schedule.compose

private suspend fun runWebDavBlock(block: suspend () -> String): String = block()
