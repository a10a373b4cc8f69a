/*
 * Lists the stages that AsyncFields moves through during a request.
 */
package com.cyrovio.schedule.compose.nav

enum class LoadPhase { Idle, Loading, Ready, Failed }
