package com.cyrovio.schedule.compose.backupv2

/** 备份流程中每一步的状态。 */
internal enum class BackupStepState { Active, Done, Idle, Error }
