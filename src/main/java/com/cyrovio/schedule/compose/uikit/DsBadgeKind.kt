/*
 * Enumerates six badge kinds: neutral, primary, and four status styles.
 */
package com.cyrovio.schedule.compose.uikit

enum class DsBadgeKind { Neutral, Primary, Success, Error, Warning, Info }
