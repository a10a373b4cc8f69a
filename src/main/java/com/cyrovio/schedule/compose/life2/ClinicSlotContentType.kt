package com.cyrovio.schedule.compose.life2

// All slot rows share the same (null) content type.
object ClinicSlotContentType : (Any?) -> Any? {
    /**
     * The item is ignored, so every row gets the same answer.
     */
    override fun invoke(item: Any?) = null
}
