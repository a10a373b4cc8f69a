/*
 * Defines three review states; declaration order fixes each constant's ordinal.
 */
package com.cyrovio.schedule.core.data.social

enum class ReviewStatus { VISIBLE, FOLDED, REMOVED }
