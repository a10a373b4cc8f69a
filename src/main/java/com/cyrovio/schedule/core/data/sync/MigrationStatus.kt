/*
 * Lists the four outcome states a migration result can carry.
 */
package com.cyrovio.schedule.core.data.sync

enum class MigrationStatus { Applied, Noop, Blocked, Failed }
