/*
 * Lifecycle of an import step, where new steps default to PENDING.
 */
package com.cyrovio.schedule.core.data.importing

enum class ImportStepStatus { PENDING, RUNNING, DONE, FAILED, SKIPPED }
