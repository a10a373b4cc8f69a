/*
 * Lists six badge kinds as plain constants carrying no data.
 */
package com.cyrovio.schedule.compose

enum class AhutBadgeKind { Neutral, Primary, Success, Error, Warning, Info }
