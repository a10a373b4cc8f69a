/*
 * Pairs a tag name with an integer count.
 */
package com.cyrovio.schedule.core.data.study

data class TagUsage(val name: String, val count: Int)
