/*
 * Lists six button variants as plain constants with no properties.
 */
package com.cyrovio.schedule.compose

enum class AhutButtonVariant { Primary, Secondary, Glass, Outline, Danger, Success }
