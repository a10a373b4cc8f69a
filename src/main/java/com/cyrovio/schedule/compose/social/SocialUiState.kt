/*
 * The social UI is in exactly one of four states: Loading, Error, Empty or Ready.
 */
package com.cyrovio.schedule.compose.social

enum class SocialUiState {
    Loading,
    Error,
    Empty,
    Ready,
}
