package com.cyrovio.schedule.core.data.platform

/**
 * The status of one capability on the current build/device.
 *
 * @property title what the user should see (the capability label)
 * @property detail when [status] is not [CapabilityStatus.AVAILABLE], *why*; empty when there is nothing extra to say
 * @property remedy an actionable next step for the user; empty when there is none
 * @property capability the capability this report describes
 */
data class CapabilityReport(
    val capability: PlatformCapability,
    val status: CapabilityStatus,
    val detail: String = "",
    val remedy: String = "",
) {
    /**
     * Derived from the capability, so it is not part of equals, hashCode or copy.
     */
    val title: String get() = capability.label
}
