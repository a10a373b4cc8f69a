/*
 * Reuses the base provider's update handling, switching its variant to ASSISTANT.
 */
package com.cyrovio.schedule.compose.widget

class AwAssistantProvider : AwBaseProvider() {
    override val variant: AwVariant
        get() = AwVariant.ASSISTANT
}
